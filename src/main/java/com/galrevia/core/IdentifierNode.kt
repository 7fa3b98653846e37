/*
 * AST node for a variable or receiver name.
 */
package com.galrevia.core

data class IdentifierNode(val name: String) : ASTNode()
