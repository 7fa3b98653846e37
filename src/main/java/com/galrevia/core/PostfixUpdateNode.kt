/*
 * AST node for "x++" or "x--" on a plain identifier.
 */
package com.galrevia.core

data class PostfixUpdateNode(val targetIdent: String, val op: String) : ASTNode()
