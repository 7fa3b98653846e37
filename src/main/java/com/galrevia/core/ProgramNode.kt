/*
 * AST root: the top-level statements in source order.
 */
package com.galrevia.core

data class ProgramNode(val statements: List<ASTNode>) : ASTNode()
