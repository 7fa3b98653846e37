/*
 * Runs a parsed program by walking its syntax tree. execute resets the step counter and passes
 * each top-level statement to execStmt, which evaluates expressions through evalExpr, while
 * assignments, calls and a small JSON reader live in helpers. All variables sit in the single
 * globals map shared by every statement, so there is no scoping beyond it. Every statement, loop
 * pass and list padding step goes through checkStepLimit, which calls the host's emergencyStop and
 * throws once maxSteps is passed. Calls on built-in objects such as PLC, NET or PHONE are routed
 * to the HostSPI given at construction, and script values stay plain Kotlin objects such as Int,
 * Long, Double, String, Map and List.
 */
package com.galrevia.core

/**
 * maxSteps bounds the combined count of statements, loop passes and padding steps in one execute
 * call.
 */
class Interpreter(val host: HostSPI = StandardHostSPI(), val maxSteps: Long = 10_000_000L) {
    /**
     * Holds every script variable. execute never clears it, so values stay between runs on the
     * same instance and a caller can preset them.
     */
    val globals = mutableMapOf<String, Any?>()
    /**
     * Raised only by checkStepLimit and reset only at the start of execute. It is readable from
     * outside, so the caller can see how far a run got.
     */
    var stepCount: Long = 0
        private set

    fun execute(program: ProgramNode) {
        // Only the counter is reset here, and globals keep whatever earlier programs stored.
        stepCount = 0
        for (stmt in program.statements) {
            execStmt(stmt)
        }
    }

    /**
     * The counter is raised before the comparison, so with maxSteps = 3 the fourth call stops the
     * run. emergencyStop runs before the throw, so the host reacts even if the exception is later
     * caught.
     */
    private fun checkStepLimit() {
        stepCount++
        if (stepCount > maxSteps) {
            host.emergencyStop()
            throw RuntimeException("TDS_E106_STEP_LIMIT_EXCEEDED: Maximum execution step limit ($maxSteps) exceeded. Host emergencyStop triggered.")
        }
    }

    fun execStmt(stmt: ASTNode) {
        // Every statement costs one step, including nested blocks and branches.
        checkStepLimit()
        when (stmt) {
            is VarDeclNode -> {
                val value = evalExpr(stmt.expr)
                // Declaration and plain assignment both write into globals, so declaring a name
                // again simply overwrites it.
                globals[stmt.name] = value
            }
            is ExprStmtNode -> {
                // The result is discarded, so the expression runs only for its effects, such as
                // calls or postfix updates.
                evalExpr(stmt.expr)
            }
            is IfStmtNode -> {
                // The condition uses isTruthy, so 0, an empty string and null all take the else
                // branch.
                val cond = isTruthy(evalExpr(stmt.condition))
                if (cond) {
                    execStmt(stmt.thenBranch)
                } else {
                    stmt.elseBranch?.let { execStmt(it) }
                }
            }
            is WhileStmtNode -> {
                // The condition is evaluated again before each pass. Each pass costs one step here
                // and another when execStmt runs the body, so even a loop with an empty body
                // reaches the limit.
                while (isTruthy(evalExpr(stmt.condition))) {
                    checkStepLimit()
                    execStmt(stmt.body)
                }
            }
            is BlockNode -> {
                for (s in stmt.statements) {
                    execStmt(s)
                }
            }
            is AssignmentNode -> {
                evalAssignment(stmt)
            }
            else -> {}
        }
    }

    /**
     * Unknown nodes, unknown operators and unsupported operand types all give null rather than an
     * error.
     */
    fun evalExpr(expr: ASTNode): Any? {
        return when (expr) {
            is LiteralNode -> expr.value
            is IdentifierNode -> {
                globals[expr.name]
            }
            is AssignmentNode -> {
                evalAssignment(expr)
            }
            is UnaryExprNode -> {
                val operand = evalExpr(expr.operand)
                when (expr.op) {
                    "-" -> {
                        // Int.MIN_VALUE and Long.MIN_VALUE come back unchanged because their
                        // negation does not fit the type. Non-numeric operands give null.
                        when (operand) {
                            is Int -> if (operand == Int.MIN_VALUE) operand else -operand
                            is Long -> if (operand == Long.MIN_VALUE) operand else -operand
                            is Double -> -operand
                            is Float -> -operand
                            else -> null
                        }
                    }
                    "!" -> !isTruthy(operand)
                    else -> null
                }
            }
            is PostfixUpdateNode -> {
                // Postfix updates work only on a plain global name. A missing or non-numeric
                // variable gives null and is left as it is.
                val curVal = globals[expr.targetIdent]
                if (curVal is Number) {
                    // A Long stays Long. Any other number is first truncated to Int, so a variable
                    // holding 2.5 stores 3 after ++ while the expression yields 2.5.
                    val newVal = when (expr.op) {
                        "++" -> if (curVal is Long) curVal + 1L else curVal.toInt() + 1
                        else -> if (curVal is Long) curVal - 1L else curVal.toInt() - 1
                    }
                    globals[expr.targetIdent] = newVal
                    curVal // Postfix returns the old value
                } else null
            }
            is BinaryExprNode -> {
                // && and || evaluate the right side only when it is needed. The result is always a
                // Boolean, never one of the operand values.
                if (expr.op == "&&") {
                    val left = evalExpr(expr.left)
                    return if (!isTruthy(left)) false else isTruthy(evalExpr(expr.right))
                }
                if (expr.op == "||") {
                    val left = evalExpr(expr.left)
                    return if (isTruthy(left)) true else isTruthy(evalExpr(expr.right))
                }
                // Every other operator evaluates both sides, left side first.
                val left = evalExpr(expr.left)
                val right = evalExpr(expr.right)
                when (expr.op) {
                    "+" -> {
                        // An LString on either side is rejected, even when the other side is a
                        // plain String.
                        if (left is LString || right is LString) {
                            throw RuntimeException("TDS_E105_LSTRING_CONCAT_PROHIBITED: Direct concatenation of LString is forbidden to preserve 109-language grammar integrity.")
                        }
                        when {
                            // If either side is a String, the result is text built with
                            // formatValue, so "a" + null gives "anull" and 1 + "x" gives "1x".
                            left is String || right is String -> formatValue(left) + formatValue(right)
                            left is Number && right is Number -> {
                                // Any Double or Float operand makes the sum a Double.
                                if (left is Double || right is Double || left is Float || right is Float) {
                                    left.toDouble() + right.toDouble()
                                } else {
                                    // Integers are added as Long. The result narrows back to Int
                                    // only when neither side was Long and the sum fits, so
                                    // Int.MAX_VALUE + 1 becomes the Long 2147483648 instead of
                                    // wrapping.
                                    val res = left.toLong() + right.toLong()
                                    if (left is Long || right is Long || res > Int.MAX_VALUE || res < Int.MIN_VALUE) res else res.toInt()
                                }
                            }
                            else -> null
                        }
                    }
                    "-" -> {
                        if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() - right.toDouble()
                            } else {
                                // Subtraction follows the same widening rule as +, so
                                // Int.MIN_VALUE - 1 becomes a Long.
                                val res = left.toLong() - right.toLong()
                                if (left is Long || right is Long || res > Int.MAX_VALUE || res < Int.MIN_VALUE) res else res.toInt()
                            }
                        } else null
                    }
                    "*" -> {
                        if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() * right.toDouble()
                            } else {
                                // Products are also computed as Long, so 100000 * 100000 gives the
                                // Long 10000000000 rather than an overflowed Int.
                                val res = left.toLong() * right.toLong()
                                if (left is Long || right is Long || res > Int.MAX_VALUE || res < Int.MIN_VALUE) res else res.toInt()
                            }
                        } else null
                    }
                    "/" -> {
                        if (left is Number && right is Number) {
                            // The zero check uses the Double value, so 0, 0L and 0.0 are all
                            // caught before any division.
                            val rDouble = right.toDouble()
                            if (rDouble == 0.0) {
                                // Division by zero gives positive infinity when either side is
                                // floating, and null when both sides are integers, instead of
                                // throwing.
                                if (left is Double || left is Float || right is Double || right is Float) {
                                    Double.POSITIVE_INFINITY
                                } else {
                                    null
                                }
                            } else if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() / right.toDouble()
                            } else {
                                // Integer division truncates toward zero and always returns a
                                // Long, even for two Int operands, so 7 / 2 gives the Long 3.
                                left.toLong() / right.toLong()
                            }
                        } else null
                    }
                    "%" -> {
                        if (left is Number && right is Number) {
                            // Both sides are truncated to Long first, so 7.5 % 2 computes 7 % 2 =
                            // 1. A divisor that truncates to zero, such as 0.5, gives null.
                            val rLong = right.toLong()
                            if (rLong == 0L) null else left.toLong() % rLong
                        } else null
                    }
                    "<" -> compareNumbers(left, right) { a, b -> a < b }
                    "<=" -> compareNumbers(left, right) { a, b -> a <= b }
                    ">" -> compareNumbers(left, right) { a, b -> a > b }
                    ">=" -> compareNumbers(left, right) { a, b -> a >= b }
                    "==" -> {
                        // Two nulls are equal, and null against any other value is unequal.
                        if (left == null && right == null) true
                        else if (left == null || right == null) false
                        else {
                            // Values of different classes are equal only when both are numbers
                            // that match as Doubles, so 1 == 1.0 and 1 == 1L are true but "1" == 1
                            // is false.
                            if (left::class != right::class) {
                                if (left is Number && right is Number) {
                                    left.toDouble() == right.toDouble()
                                } else false
                            } else {
                                // When both values have the same class, Kotlin equality decides,
                                // so maps and lists compare by content.
                                left == right
                            }
                        }
                    }
                    "!=" -> {
                        // This follows the same case order as == with every outcome inverted.
                        if (left == null && right == null) false
                        else if (left == null || right == null) true
                        else {
                            if (left::class != right::class) {
                                if (left is Number && right is Number) {
                                    left.toDouble() != right.toDouble()
                                } else true
                            } else {
                                left != right
                            }
                        }
                    }
                    else -> null
                }
            }
            is MemberAccessNode -> {
                // Property reads work only on maps, with the property name as the key. An absent
                // key or a non-map object gives null.
                val obj = evalExpr(expr.obj)
                if (obj is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    (obj as Map<Any?, Any?>)[expr.propertyName]
                } else {
                    null
                }
            }
            is IndexAccessNode -> {
                val obj = evalExpr(expr.obj)
                val idx = evalExpr(expr.indexExpr)
                // Lists need a numeric index, truncated to Int, and any position outside 0 until
                // size, negatives included, gives null. Maps use the index value itself as the
                // key, so m[1] and m["1"] are different entries.
                if (obj is List<*> && idx is Number) {
                    val index = idx.toInt()
                    if (index >= 0 && index < obj.size) {
                        obj[index]
                    } else {
                        null
                    }
                } else if (obj is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    (obj as Map<Any?, Any?>)[idx]
                } else {
                    null
                }
            }
            is CallExprNode -> {
                evalCall(expr)
            }
            else -> null
        }
    }

    /**
     * Two integer operands are compared as Longs so large values keep full precision. op is probed
     * with 0.0 and 1.0 to tell which relation it is. For <, the probes (0,1), (1,0) and (0,0) give
     * true, false and false, which selects l < r.
     */
    private fun compareNumbers(left: Any?, right: Any?, op: (Double, Double) -> Boolean): Boolean {
        if (left is Number && right is Number) {
            val isLeftInt = left is Int || left is Long || left is Short || left is Byte
            val isRightInt = right is Int || right is Long || right is Short || right is Byte
            if (isLeftInt && isRightInt) {
                val l = left.toLong()
                val r = right.toLong()
                return when {
                    op(0.0, 1.0) && !op(1.0, 0.0) && !op(0.0, 0.0) -> l < r
                    op(0.0, 1.0) && !op(1.0, 0.0) && op(0.0, 0.0) -> l <= r
                    !op(0.0, 1.0) && op(1.0, 0.0) && !op(0.0, 0.0) -> l > r
                    !op(0.0, 1.0) && op(1.0, 0.0) && op(0.0, 0.0) -> l >= r
                    else -> false
                }
            } else {
                // If either operand is Float or Double, op is applied directly to the Double
                // values.
                return op(left.toDouble(), right.toDouble())
            }
        }
        // Non-numeric operands, strings included, always compare as false.
        return false
    }

    private fun evalCall(call: CallExprNode): Any? {
        val callee = call.callee
        // All arguments are evaluated left to right before the callee is examined, even when the
        // call then resolves to nothing.
        val args = call.arguments.map { evalExpr(it) }

        if (callee is IdentifierNode && callee.name == "print") {
            // print joins its arguments with no separator, renders each one with formatValue, and
            // returns null.
            host.print(args.joinToString("") { formatValue(it) })
            return null
        }

        if (callee is MemberAccessNode) {
            val objNode = callee.obj
            val methodName = callee.propertyName
            
            // Only calls written as Name.method on a bare identifier reach the host. The receiver
            // is matched by its written name, not by looking it up in globals, so a global
            // variable named UI does not change the routing.
            if (objNode is IdentifierNode) {
                val obj = objNode.name
                when (obj) {
                    "UI" -> {
                        when (methodName) {
                            "log" -> return host.uiLog(args.getOrNull(0)?.toString() ?: "")
                            "toast" -> return host.uiToast(args.getOrNull(0)?.toString() ?: "")
                        }
                    }
                    "PLC" -> {
                        when (methodName) {
                            "modbusRead" -> {
                                val ip = args.getOrNull(0)?.toString() ?: ""
                                // A missing or non-numeric argument falls back to a default, here
                                // register 0. Numbers are truncated with toInt.
                                val reg = (args.getOrNull(1) as? Number)?.toInt() ?: 0
                                return host.plcModbusRead(ip, reg)
                            }
                            "modbusWrite" -> {
                                val ip = args.getOrNull(0)?.toString() ?: ""
                                val reg = (args.getOrNull(1) as? Number)?.toInt() ?: 0
                                val data = (args.getOrNull(2) as? Number)?.toInt() ?: 0
                                return host.plcModbusWrite(ip, reg, data)
                            }
                        }
                    }
                    "AI" -> {
                        when (methodName) {
                            "ask" -> return host.aiAsk(args.getOrNull(0)?.toString() ?: "")
                        }
                    }
                    "PHONE" -> {
                        // A missing or wrongly typed argument falls back to 150 for beep, 100 for
                        // vibrate and alarm, and false for torch.
                        when (methodName) {
                            "beep" -> return host.phoneBeep((args.getOrNull(0) as? Number)?.toInt() ?: 150)
                            "vibrate" -> return host.phoneVibrate((args.getOrNull(0) as? Number)?.toLong() ?: 100L)
                            "torch" -> return host.phoneTorch(args.getOrNull(0) as? Boolean ?: false)
                            "alarm" -> return host.phoneAlarm((args.getOrNull(0) as? Number)?.toInt() ?: 100)
                        }
                    }
                    "I2C" -> {
                        when (methodName) {
                            "read" -> {
                                val addr = (args.getOrNull(0) as? Number)?.toInt() ?: 0
                                val reg = (args.getOrNull(1) as? Number)?.toInt() ?: 0
                                // The read length defaults to 1 when it is not given.
                                val len = (args.getOrNull(2) as? Number)?.toInt() ?: 1
                                return host.i2cRead(addr, reg, len)
                            }
                            "write" -> {
                                val addr = (args.getOrNull(0) as? Number)?.toInt() ?: 0
                                val reg = (args.getOrNull(1) as? Number)?.toInt() ?: 0
                                // Data must already be a ByteArray. Any other value, including a
                                // list of numbers, is sent as an empty array.
                                val data = args.getOrNull(2) as? ByteArray ?: byteArrayOf()
                                return host.i2cWrite(addr, reg, data)
                            }
                        }
                    }
                    "NET" -> {
                        when (methodName) {
                            "ping" -> return host.netPing(args.getOrNull(0)?.toString() ?: "")
                            "httpGet" -> return host.netHttpGet(args.getOrNull(0)?.toString() ?: "")
                            "scanPort" -> {
                                val ip = args.getOrNull(0)?.toString() ?: ""
                                // The port defaults to 80 when it is missing or not a number.
                                val port = (args.getOrNull(1) as? Number)?.toInt() ?: 80
                                return host.netScanPort(ip, port)
                            }
                            "wol" -> return host.netWol(args.getOrNull(0)?.toString() ?: "")
                        }
                    }
                    "WATCHDOG" -> {
                        when (methodName) {
                            "feed" -> return host.watchdogFeed()
                            "emergencyStop" -> {
                                // This calls the host directly and returns true to the script.
                                // Unlike checkStepLimit, it throws nothing, so the script keeps
                                // running here.
                                host.emergencyStop()
                                return true
                            }
                        }
                    }
                    "BT" -> {
                        when (methodName) {
                            "send" -> return host.btSend(args.getOrNull(0)?.toString() ?: "")
                            "connect" -> return host.btConnect(args.getOrNull(0)?.toString() ?: "")
                            "readLine" -> return host.btReadLine()
                        }
                    }
                    "SERIAL" -> {
                        when (methodName) {
                            "write" -> {
                                val port = args.getOrNull(0)?.toString() ?: ""
                                val data = args.getOrNull(1) as? ByteArray ?: byteArrayOf()
                                return host.serialWrite(port, data)
                            }
                            "read" -> {
                                val port = args.getOrNull(0)?.toString() ?: ""
                                // The read length defaults to 64.
                                val len = (args.getOrNull(1) as? Number)?.toInt() ?: 64
                                return host.serialRead(port, len)
                            }
                        }
                    }
                    "JSON" -> {
                        when (methodName) {
                            "parse" -> {
                                val str = args.getOrNull(0)?.toString() ?: ""
                                // Returns a mutable map for text shaped like an object, or null
                                // for anything else.
                                return parseSimpleJson(str)
                            }
                        }
                    }
                }
            }
        }

        // An unknown callee, receiver or method name returns null without an error.
        return null
    }

    /**
     * The right side is evaluated before the target. The value is returned, so an assignment can
     * itself be used as an expression, as in a = b = 1.
     */
    private fun evalAssignment(assign: AssignmentNode): Any? {
        val value = evalExpr(assign.expr)
        val target = assign.target
        if (target is IdentifierNode) {
            globals[target.name] = value
        } else if (target is MemberAccessNode) {
            // A member target is written only when the object is a MutableMap. Otherwise the value
            // is dropped without an error.
            val obj = evalExpr(target.obj)
            if (obj is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                (obj as MutableMap<Any?, Any?>)[target.propertyName] = value
            }
        } else if (target is IndexAccessNode) {
            val obj = evalExpr(target.obj)
            val idx = evalExpr(target.indexExpr)
            // The index is truncated to Int. Writes outside the list work only on mutable lists.
            if (obj is MutableList<*> && idx is Number) {
                @Suppress("UNCHECKED_CAST")
                val list = obj as MutableList<Any?>
                val index = idx.toInt()
                if (index >= 0 && index < list.size) {
                    list[index] = value
                } else if (index == list.size) {
                    list.add(value)
                } else {
                    // Fill nulls till index
                    while (list.size < index) {
                        // Each padding element costs one step. For a list of size 2 and index 5,
                        // nulls are added at 2, 3 and 4, then the value at 5, costing three steps.
                        checkStepLimit()
                        list.add(null)
                    }
                    list.add(value)
                }
            } else if (obj is MutableMap<*, *>) {
                // Any index value, numbers included, is used as the map key as it stands.
                @Suppress("UNCHECKED_CAST")
                (obj as MutableMap<Any?, Any?>)[idx] = value
            }
        }
        // The value is returned even when no target was written.
        return value
    }

    /**
     * Only a top-level object is read. The trimmed text must start with { and end with },
     * otherwise the result is null. An empty body gives an empty map.
     */
    private fun parseSimpleJson(str: String): Any? {
        val trimmed = str.trim()
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            val map = mutableMapOf<String, Any?>()
            val inner = trimmed.substring(1, trimmed.length - 1).trim()
            if (inner.isNotEmpty()) {
                // Commas split the body only at bracket depth 0 and outside double-quoted strings,
                // so {"a":[1,2],"b":"x,y"} splits into "a":[1,2] and "b":"x,y".
                for (p in splitOutsideStrings(inner, trackDepth = true)) {
                    // Each part splits at its first colon, so values may contain colons. Keys lose
                    // surrounding whitespace and single or double quotes. Parts without a colon
                    // are skipped, and a repeated key keeps its last value.
                    val colonIdx = p.indexOf(':')
                    if (colonIdx != -1) {
                        val key = p.substring(0, colonIdx).trim().trim('"', '\'')
                        val rawVal = p.substring(colonIdx + 1).trim()
                        map[key] = parseJsonValue(rawVal)
                    }
                }
            }
            return map
        }
        return null
    }

    /**
     * The type is chosen from the raw text in order: null, true, false, quoted strings with the
     * quotes stripped and escapes left untouched, arrays split on every comma outside strings with
     * each element parsed in turn, then numbers.
     */
    private fun parseJsonValue(raw: String): Any? {
        if (raw == "null") return null
        if (raw == "true") return true
        if (raw == "false") return false
        if (raw.startsWith("\"") && raw.endsWith("\"")) return raw.substring(1, raw.length - 1)
        if (raw.startsWith("[") && raw.endsWith("]")) {
            val list = mutableListOf<Any?>()
            val inner = raw.substring(1, raw.length - 1).trim()
            if (inner.isNotEmpty()) {
                for (part in splitOutsideStrings(inner, trackDepth = false)) {
                    list.add(parseJsonValue(part.trim()))
                }
            }
            return list
        }
        // Text containing a dot is read as a Double, or null if it does not parse. Otherwise Int
        // is tried, then Long, and unparsable text comes back as the string itself, so 3000000000
        // becomes a Long and abc stays "abc".
        if (raw.contains(".")) return raw.toDoubleOrNull()
        return raw.toIntOrNull() ?: raw.toLongOrNull() ?: raw
    }

    /**
     * Splits text at commas outside double-quoted strings, where a backslash escapes the next
     * character so \" does not end the string. With trackDepth, commas inside brackets or braces
     * are kept too.
     */
    private fun splitOutsideStrings(text: String, trackDepth: Boolean): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        var inString = false
        var escaped = false
        for (i in text.indices) {
            val c = text[i]
            if (inString) {
                if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') inString = false
            } else if (c == '"') inString = true
            else if (trackDepth && (c == '{' || c == '[')) depth++
            else if (trackDepth && (c == '}' || c == ']')) depth--
            else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i))
                start = i + 1
            }
        }
        parts.add(text.substring(start))
        return parts
    }

    /**
     * The falsy values are null, false, numeric zero (0, 0L or 0.0) and the empty string. Every
     * other value is truthy, including empty lists and maps.
     */
    private fun isTruthy(v: Any?): Boolean {
        return when (v) {
            null -> false
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.isNotEmpty()
            else -> true
        }
    }

    /**
     * Gives the text form used by print and by string concatenation. An LString is rendered with
     * "en", and an infinite Double prints as Infinity.
     */
    private fun formatValue(v: Any?): String {
        return when (v) {
            null -> "null"
            is LString -> v.format("en")
            is Double -> if (v.isInfinite()) "Infinity" else v.toString()
            else -> v.toString()
        }
    }
}
