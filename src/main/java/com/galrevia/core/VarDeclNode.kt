/*
 * AST node for a let/var declaration; isLet tells which keyword was used.
 */
package com.galrevia.core

data class VarDeclNode(val name: String, val expr: ASTNode, val isLet: Boolean) : ASTNode()
