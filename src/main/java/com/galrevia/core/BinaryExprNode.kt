/*
 * AST node for a binary operation such as "+", "==" or "&&".
 */
package com.galrevia.core

data class BinaryExprNode(val left: ASTNode, val op: String, val right: ASTNode) : ASTNode()
