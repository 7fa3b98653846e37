/*
 * AST node for an assignment; op is "=" or ":=" and target is an identifier or accessor chain.
 */
package com.galrevia.core

data class AssignmentNode(val target: ASTNode, val expr: ASTNode, val op: String) : ASTNode()
