/*
 * AST node for a loop that runs body while condition is truthy.
 */
package com.galrevia.core

data class WhileStmtNode(val condition: ASTNode, val body: ASTNode) : ASTNode()
