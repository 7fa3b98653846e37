/*
 * AST node for a call of callee with its argument expressions.
 */
package com.galrevia.core

data class CallExprNode(val callee: ASTNode, val arguments: List<ASTNode>) : ASTNode()
