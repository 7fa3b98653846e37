/*
 * AST node holding a constant value tagged with its type name.
 */
package com.galrevia.core

data class LiteralNode(val value: Any?, val valType: String) : ASTNode()
