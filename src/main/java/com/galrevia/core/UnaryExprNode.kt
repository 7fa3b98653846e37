/*
 * AST node for a prefix "-" or "!".
 */
package com.galrevia.core

data class UnaryExprNode(val op: String, val operand: ASTNode) : ASTNode()
