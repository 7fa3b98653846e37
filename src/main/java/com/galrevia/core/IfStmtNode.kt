/*
 * AST node for a conditional; a null elseBranch means no else part.
 */
package com.galrevia.core

data class IfStmtNode(
    val condition: ASTNode,
    val thenBranch: ASTNode,
    val elseBranch: ASTNode?
) : ASTNode()
