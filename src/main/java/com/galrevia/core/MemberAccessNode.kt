/*
 * AST node for "obj.propertyName".
 */
package com.galrevia.core

data class MemberAccessNode(val obj: ASTNode, val propertyName: String) : ASTNode()
