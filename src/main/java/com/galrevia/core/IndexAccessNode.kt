/*
 * AST node for "obj[indexExpr]".
 */
package com.galrevia.core

data class IndexAccessNode(val obj: ASTNode, val indexExpr: ASTNode) : ASTNode()
