/*
 * Recursive-descent parsing of a token list into a ProgramNode tree. A single cursor, pos, only
 * moves forward through peek, advance and expect, and each grammar method consumes exactly its own
 * construct, leaving pos on the next token. Statements are chosen by their leading token, and
 * expressions descend a precedence ladder from assignment down to primary. Binary levels fold
 * left-associatively in loops, while assignment and unary recurse on themselves. Any mismatch
 * throws ParseException carrying the offending token.
 */
package com.galrevia.core

class Parser(private val tokens: List<Token>) {
    private var pos = 0

    /**
     * Looks ahead without consuming. Out-of-range offsets fall back to the last token, so the list
     * must be non-empty and end with EOF for the EOF-guarded loops to stop.
     */
    private fun peek(offset: Int = 0): Token {
        return if (pos + offset < tokens.size) tokens[pos + offset] else tokens.last() // EOF
    }

    private fun advance(): Token {
        val tok = peek()
        // The cursor never passes tokens.size, so repeated calls at the end keep returning the
        // last token.
        if (pos < tokens.size) pos++
        return tok
    }

    /**
     * Consumes only on a match. On a mismatch pos is unchanged and the message gets the actual
     * type appended, e.g. "Expected '}', got EOF".
     */
    private fun expect(type: TokenType, errMsg: String): Token {
        val tok = peek()
        if (tok.type == type) {
            return advance()
        }
        throw ParseException("$errMsg, got ${tok.type}", tok)
    }

    private fun skipTerminators() {
        while (peek().type == TokenType.NEWLINE || peek().type == TokenType.SEMICOLON) {
            advance()
        }
    }

    /**
     * Separators before, between and after statements are skipped, and null results (bare
     * separators) never reach the list.
     */
    fun parse(): ProgramNode {
        val statements = mutableListOf<ASTNode>()
        skipTerminators()
        while (peek().type != TokenType.EOF) {
            val stmt = statement()
            if (stmt != null) {
                statements.add(stmt)
            }
            skipTerminators()
        }
        return ProgramNode(statements)
    }

    /**
     * Any token that is not a keyword or brace starts an expression statement. Null is returned
     * only for a lone separator.
     */
    private fun statement(): ASTNode? {
        skipTerminators()
        val tok = peek()

        return when (tok.type) {
            TokenType.LET, TokenType.VAR -> varDeclaration()
            TokenType.IF -> ifStatement()
            TokenType.WHILE -> whileStatement()
            TokenType.LBRACE -> block()
            TokenType.SEMICOLON, TokenType.NEWLINE -> {
                advance()
                null
            }
            else -> {
                val expr = expression()
                consumeStatementTerminator()
                ExprStmtNode(expr)
            }
        }
    }

    /**
     * RBRACE and EOF satisfy the terminator but are left unconsumed so block() and parse() can
     * still see them; this is why "{ x }" needs no semicolon.
     */
    private fun consumeStatementTerminator() {
        val tok = peek()
        if (tok.type in listOf(TokenType.SEMICOLON, TokenType.NEWLINE, TokenType.EOF, TokenType.RBRACE)) {
            if (tok.type in listOf(TokenType.SEMICOLON, TokenType.NEWLINE)) advance()
        } else {
            throw ParseException("Expected statement terminator (';', newline or EOF)", tok)
        }
    }

    /**
     * Both keywords require an initializer. isLet is the only thing that records which keyword was
     * used.
     */
    private fun varDeclaration(): ASTNode {
        val kw = advance() // let or var
        val isLet = kw.type == TokenType.LET
        val ident = expect(TokenType.IDENTIFIER, "Expected identifier after let/var")
        expect(TokenType.ASSIGN, "Expected '=' in variable declaration")
        val expr = expression()
        consumeStatementTerminator()
        return VarDeclNode(ident.value as String, expr, isLet)
    }

    private fun ifStatement(): ASTNode {
        advance() // if
        expect(TokenType.LPAREN, "Expected '(' after if")
        val cond = expression()
        expect(TokenType.RPAREN, "Expected ')' after if condition")

        // Lets the body start on a later line after ')'.
        skipTerminators()
        val thenBranch = statementOrBlock()
        var elseBranch: ASTNode? = null

        // Skipping first lets else sit on its own line. If there is no else, the consumed
        // separators are ones the callers would skip anyway.
        skipTerminators()
        if (peek().type == TokenType.ELSE) {
            advance()
            skipTerminators()
            elseBranch = statementOrBlock()
        }

        return IfStmtNode(cond, thenBranch, elseBranch)
    }

    private fun whileStatement(): ASTNode {
        advance() // while
        expect(TokenType.LPAREN, "Expected '(' after while")
        val cond = expression()
        expect(TokenType.RPAREN, "Expected ')' after while condition")

        skipTerminators()
        val body = statementOrBlock()
        return WhileStmtNode(cond, body)
    }

    /**
     * The loop also stops at EOF, so an unclosed block ends with the RBRACE expect throwing
     * instead of looping forever.
     */
    private fun block(): ASTNode {
        expect(TokenType.LBRACE, "Expected '{'")
        val stmts = mutableListOf<ASTNode>()
        skipTerminators()
        while (peek().type != TokenType.RBRACE && peek().type != TokenType.EOF) {
            val stmt = statement()
            if (stmt != null) stmts.add(stmt)
            skipTerminators()
        }
        expect(TokenType.RBRACE, "Expected '}'")
        return BlockNode(stmts)
    }

    /**
     * The empty-block fallback keeps if/while bodies non-null.
     */
    private fun statementOrBlock(): ASTNode {
        return if (peek().type == TokenType.LBRACE) {
            block()
        } else {
            statement() ?: BlockNode(emptyList())
        }
    }

    // ==========================================================================
    // 表达式优先级 (低 → 高)
    // 1. Assignment = :=
    // 2. Logical OR
    // 3. Logical AND
    // 4. Equality == !=
    // 5. Relational < > <= >=
    // 6. Additive + -
    // 7. Multiplicative * / %
    // 8. Unary ! -
    // 9. Postfix . [] ++ -- ()
    // 10. Primary ( ), literal, identifier
    // ==========================================================================

    fun expression(): ASTNode = assignmentExpression()

    /**
     * The target is parsed as an ordinary logicalOr expression and only checked once an assignment
     * operator follows, so "a = b = c" builds a = (b = c).
     */
    private fun assignmentExpression(): ASTNode {
        val expr = logicalOr()
        if (peek().type == TokenType.ASSIGN || peek().type == TokenType.COLON_ASSIGN) {
            val opTok = advance()
            // Checking before parsing the right side makes the error point at the operator token.
            validateLValue(expr, opTok)
            val rhs = assignmentExpression() // 右结合
            return AssignmentNode(expr, rhs, opTok.value as String)
        }
        return expr
    }

    /**
     * Walks member/index links down to the root, which must be an identifier. "a.b[0]" passes.
     * "f().x" fails because its root is a CallExprNode. "(a)" passes because grouping yields the
     * inner node.
     */
    private fun validateLValue(node: ASTNode, opTok: Token) {
        var curr = node
        while (curr is MemberAccessNode || curr is IndexAccessNode) {
            curr = if (curr is MemberAccessNode) curr.obj else (curr as IndexAccessNode).obj
        }
        if (curr !is IdentifierNode) {
            throw ParseException("Invalid assignment target (L-Value must be identifier or accessor chain)", opTok)
        }
    }

    /**
     * Every binary level uses the same loop, so equal-precedence operators associate left.
     */
    private fun logicalOr(): ASTNode {
        var node = logicalAnd()
        while (peek().type == TokenType.OR) {
            val op = advance().value as String
            val right = logicalAnd()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun logicalAnd(): ASTNode {
        var node = equality()
        while (peek().type == TokenType.AND) {
            val op = advance().value as String
            val right = equality()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun equality(): ASTNode {
        var node = relational()
        while (peek().type in listOf(TokenType.EQ, TokenType.NEQ)) {
            val op = advance().value as String
            val right = relational()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun relational(): ASTNode {
        var node = additive()
        while (peek().type in listOf(TokenType.LT, TokenType.LTE, TokenType.GT, TokenType.GTE)) {
            val op = advance().value as String
            val right = additive()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    /**
     * Example: "a - b + c" folds to BinaryExprNode(BinaryExprNode(a, "-", b), "+", c).
     */
    private fun additive(): ASTNode {
        var node = multiplicative()
        while (peek().type in listOf(TokenType.PLUS, TokenType.MINUS)) {
            val op = advance().value as String
            val right = multiplicative()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun multiplicative(): ASTNode {
        var node = unary()
        while (peek().type in listOf(TokenType.STAR, TokenType.SLASH, TokenType.PERCENT)) {
            val op = advance().value as String
            val right = unary()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    /**
     * Recursion allows stacked prefixes such as "!!x". Because unary sits below multiplicative,
     * "-a * b" parses as (-a) * b.
     */
    private fun unary(): ASTNode {
        if (peek().type in listOf(TokenType.NOT, TokenType.MINUS)) {
            val op = advance().value as String
            val operand = unary()
            return UnaryExprNode(op, operand)
        }
        return postfix()
    }

    /**
     * Accessors repeat in any order, so "a.b[1](x)" nests outward: the call wraps the index, which
     * wraps the member access.
     */
    private fun postfix(): ASTNode {
        var node = primary()
        loop@ while (true) {
            when (peek().type) {
                TokenType.DOT -> {
                    advance()
                    val ident = expect(TokenType.IDENTIFIER, "Expected identifier after '.'")
                    node = MemberAccessNode(node, ident.value as String)
                }
                TokenType.LBRACKET -> {
                    advance()
                    val idx = expression()
                    expect(TokenType.RBRACKET, "Expected ']' after index")
                    node = IndexAccessNode(node, idx)
                }
                TokenType.LPAREN -> {
                    advance()
                    val args = mutableListOf<ASTNode>()
                    // An empty list is allowed. A trailing comma fails because primary() then
                    // meets RPAREN.
                    if (peek().type != TokenType.RPAREN) {
                        args.add(expression())
                        while (peek().type == TokenType.COMMA) {
                            advance()
                            args.add(expression())
                        }
                    }
                    expect(TokenType.RPAREN, "Expected ')' after argument list")
                    node = CallExprNode(node, args)
                }
                // ++/-- returns at once and ends the chain, so tokens after it are left for the
                // caller. Only bare identifiers qualify, so "a.b++" is rejected.
                TokenType.INC, TokenType.DEC -> {
                    val opTok = advance()
                    if (node !is IdentifierNode) {
                        throw ParseException("Invalid update target: '++' and '--' can only be applied to a simple Identifier", opTok)
                    }
                    // Rejects "x++ ++" explicitly rather than leaving it to the caller.
                    if (peek().type in listOf(TokenType.INC, TokenType.DEC)) {
                        throw ParseException("Consecutive postfix update operators are not allowed", peek())
                    }
                    return PostfixUpdateNode(node.name, opTok.value as String)
                }
                else -> break@loop
            }
        }
        return node
    }

    private fun primary(): ASTNode {
        val tok = peek()
        return when (tok.type) {
            // Parentheses only regroup and produce no node of their own.
            TokenType.LPAREN -> {
                advance()
                val expr = expression()
                expect(TokenType.RPAREN, "Expected ')' after grouped expression")
                expr
            }
            TokenType.INT, TokenType.LONG, TokenType.FLOAT, TokenType.STRING, TokenType.LSTRING,
            TokenType.BOOLEAN, TokenType.NULL -> {
                advance()
                // Keeps the raw token value plus the type name as a string, e.g. "INT".
                LiteralNode(tok.value, tok.type.name)
            }
            TokenType.IDENTIFIER -> {
                advance()
                IdentifierNode(tok.value as String)
            }
            else -> {
                throw ParseException("Unexpected token in expression: ${tok.type} ('${tok.value}')", tok)
            }
        }
    }
}
