/*
 * AST node for an expression run as a statement for its effects.
 */
package com.galrevia.core

data class ExprStmtNode(val expr: ASTNode) : ASTNode()
