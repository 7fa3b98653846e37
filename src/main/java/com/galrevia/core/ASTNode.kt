/*
 * Base of every syntax tree node that Parser builds and Interpreter walks.
 */
package com.galrevia.core

abstract class ASTNode
