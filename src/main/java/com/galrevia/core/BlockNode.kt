/*
 * AST node for a braced list of statements.
 */
package com.galrevia.core

data class BlockNode(val statements: List<ASTNode>) : ASTNode()
