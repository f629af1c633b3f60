/*
 * Calculator screen that keeps the expression being typed as text in tvExpression and shows a live
 * result in tvResultPreview. Each button edits that text through appendValue, appendOperator,
 * backspace or toggleSign, and then calls autoEvaluate. autoEvaluate rewrites the display symbols
 * into plain arithmetic with preprocessExpression, runs the nested ExpressionEvaluator and formats
 * the result with formatResult. Binary operators are stored padded with spaces (" + "), and the
 * editing helpers rely on that three-character width. initViews must run before the other setup
 * calls, because every view field is lateinit.
 */
package com.quanevo

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.math.abs

class CalculatorActivity : AppCompatActivity() {

    private lateinit var tvExpression: TextView
    private lateinit var tvResultPreview: TextView
    private lateinit var layoutScientific: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnToggleScientific: ImageButton
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout

    /**
     * Tracks whether layoutScientific is shown. It starts false, so the first tap of the toggle
     * button shows the panel.
     */
    private var isScientificOpen = false
    /**
     * Holds the last id passed to applyThemeColors.
     */
    private var activeThemeId = 1
    private lateinit var btnSin: MaterialButton
    private lateinit var btnCos: MaterialButton
    private lateinit var btnTan: MaterialButton
    private lateinit var btnOpenParen: MaterialButton
    private lateinit var btnCloseParen: MaterialButton

    private lateinit var btnSqrt: MaterialButton
    private lateinit var btnPow: MaterialButton
    private lateinit var btnPi: MaterialButton
    private lateinit var btnE: MaterialButton
    private lateinit var btnLog: MaterialButton

    private lateinit var btnClear: MaterialButton
    private lateinit var btnSign: MaterialButton
    private lateinit var btnPercent: MaterialButton
    private lateinit var btnBackspace: MaterialButton

    private lateinit var btn7: MaterialButton
    private lateinit var btn8: MaterialButton
    private lateinit var btn9: MaterialButton
    private lateinit var btnDivide: MaterialButton

    private lateinit var btn4: MaterialButton
    private lateinit var btn5: MaterialButton
    private lateinit var btn6: MaterialButton
    private lateinit var btnMultiply: MaterialButton

    private lateinit var btn1: MaterialButton
    private lateinit var btn2: MaterialButton
    private lateinit var btn3: MaterialButton
    private lateinit var btnSubtract: MaterialButton

    private lateinit var btn0: MaterialButton
    private lateinit var btnDecimal: MaterialButton
    private lateinit var btnEquals: MaterialButton
    private lateinit var btnAdd: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)

        // Order matters here: setupListeners and applyThemeColors both read the lateinit view
        // fields, which throw UninitializedPropertyAccessException if they are read before
        // initViews assigns them.
        initViews()
        setupListeners()
        applyThemeColors(1)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnToggleScientific = findViewById(R.id.btn_toggle_scientific)

        tvExpression = findViewById(R.id.tv_expression)
        tvResultPreview = findViewById(R.id.tv_result_preview)

        btnSin = findViewById(R.id.btn_sin)
        btnCos = findViewById(R.id.btn_cos)
        btnTan = findViewById(R.id.btn_tan)
        btnOpenParen = findViewById(R.id.btn_open_paren)
        btnCloseParen = findViewById(R.id.btn_close_paren)

        btnSqrt = findViewById(R.id.btn_sqrt)
        btnPow = findViewById(R.id.btn_pow)
        btnPi = findViewById(R.id.btn_pi)
        btnE = findViewById(R.id.btn_e)
        btnLog = findViewById(R.id.btn_log)

        btnClear = findViewById(R.id.btn_clear)
        btnSign = findViewById(R.id.btn_sign)
        btnPercent = findViewById(R.id.btn_percent)
        btnBackspace = findViewById(R.id.btn_backspace)

        btn7 = findViewById(R.id.btn_7)
        btn8 = findViewById(R.id.btn_8)
        btn9 = findViewById(R.id.btn_9)
        btnDivide = findViewById(R.id.btn_divide)

        btn4 = findViewById(R.id.btn_4)
        btn5 = findViewById(R.id.btn_5)
        btn6 = findViewById(R.id.btn_6)
        btnMultiply = findViewById(R.id.btn_multiply)

        btn1 = findViewById(R.id.btn_1)
        btn2 = findViewById(R.id.btn_2)
        btn3 = findViewById(R.id.btn_3)
        btnSubtract = findViewById(R.id.btn_subtract)

        btn0 = findViewById(R.id.btn_0)
        btnDecimal = findViewById(R.id.btn_decimal)
        btnEquals = findViewById(R.id.btn_equals)
        btnAdd = findViewById(R.id.btn_add)

        layoutScientific = findViewById(R.id.layout_scientific)
        rootLayout = findViewById(R.id.calculator_root)
        
        // Initialize and apply Global Status Bar formatting
        appBarLayout = findViewById(R.id.appbar_layout)
        // applyThemeColors later calls setBackgroundResource on this same appBarLayout, which
        // replaces whatever background drawable is set here.
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Flips the flag, then shows or hides the panel and swaps the toggle icon so the two
        // always match.
        btnToggleScientific.setOnClickListener {
            isScientificOpen = !isScientificOpen
            if (isScientificOpen) {
                layoutScientific.visibility = View.VISIBLE
                btnToggleScientific.setImageResource(R.drawable.ic_close)
            } else {
                layoutScientific.visibility = View.GONE
                btnToggleScientific.setImageResource(R.drawable.ic_settings_professional)
            }
        }

        // Number buttons
        val digitButtons = mapOf(
            btn0 to "0", btn1 to "1", btn2 to "2", btn3 to "3",
            btn4 to "4", btn5 to "5", btn6 to "6", btn7 to "7",
            btn8 to "8", btn9 to "9", btnDecimal to "."
        )

        // Digits and the decimal point are appended with no spaces, so a multi-digit number forms
        // one unbroken run that toggleSign can find by splitting on spaces.
        digitButtons.forEach { (btn, value) ->
            btn.setOnClickListener { appendValue(value) }
        }

        // Operator buttons
        val operatorButtons = mapOf(
            btnAdd to " + ",
            btnSubtract to " - ",
            btnMultiply to " × ",
            btnDivide to " ÷ "
        )
        // Operators are appended with a space on each side. appendOperator detects and replaces a
        // pending operator by this exact three-character suffix, and backspace removes it by the
        // same width.
        operatorButtons.forEach { (btn, op) ->
            btn.setOnClickListener { appendOperator(op) }
        }

        // Scientific buttons
        val scientificButtons = mapOf(
            btnSin to "sin(",
            btnCos to "cos(",
            btnTan to "tan(",
            btnOpenParen to "(",
            btnCloseParen to ")",
            btnSqrt to "√",
            btnPow to "^",
            btnPi to "π",
            btnE to "e",
            btnLog to "log("
        )
        // These go through appendValue rather than appendOperator, so "^", "(" and function names
        // get no spaces and no replacement logic. π and e are turned into numbers only later,
        // inside preprocessExpression.
        scientificButtons.forEach { (btn, value) ->
            btn.setOnClickListener { appendValue(value) }
        }

        // Utility buttons
        btnClear.setOnClickListener {
            // Resets both views directly. It writes "0" to the preview instead of calling
            // autoEvaluate, which would produce the same result for empty text.
            tvExpression.text = ""
            tvResultPreview.text = "0"
        }

        btnBackspace.setOnClickListener { backspace() }

        btnPercent.setOnClickListener {
            val expr = tvExpression.text.toString()
            // "%" is only accepted straight after a digit, which guarantees the number-then-%
            // shape that preprocessExpression's percent regex expects.
            if (expr.isNotEmpty() && expr.last().isDigit()) {
                appendValue("%")
            }
        }

        btnSign.setOnClickListener { toggleSign() }

        btnEquals.setOnClickListener { performFinalCalculation() }
    }

    private fun appendValue(value: String) {
        val currentExpr = tvExpression.text.toString()
        if (value == ".") {
            // Splits on operators and parentheses, so the last piece is the number currently being
            // typed. For "3.5 + 2" the last piece is " 2", so a dot is allowed; for "3 + 2.5" it
            // is " 2.5", so the dot is dropped.
            val lastToken = currentExpr.split(Regex("[+\\-×÷\\(\\)^]")).lastOrNull()
            if (lastToken != null && lastToken.contains(".")) {
                return // Prevent double decimal
            }
        }
        tvExpression.text = currentExpr + value
        autoEvaluate()
    }

    private fun appendOperator(op: String) {
        val currentExpr = tvExpression.text.toString()
        // On empty input only a minus is accepted. It becomes a bare "-" with no spaces, so the
        // suffix checks below do not treat it as a pending operator.
        if (currentExpr.isEmpty()) {
            if (op == " - ") tvExpression.text = "-"
            return
        }
        
        // Prevent multiple consecutive operators
        if (currentExpr.endsWith(" + ") || currentExpr.endsWith(" - ") || 
            currentExpr.endsWith(" × ") || currentExpr.endsWith(" ÷ ")) {
            // Replace the last operator
            val newExpr = currentExpr.substring(0, currentExpr.length - 3) + op
            tvExpression.text = newExpr
        } else if (currentExpr.endsWith("-") && currentExpr.length == 1 && op != " - ") {
            // Reset if it's just a hyphen
            tvExpression.text = ""
        } else {
            tvExpression.text = currentExpr + op
        }
        // A trailing operator makes the parser throw, so autoEvaluate leaves the previous preview
        // in place until the next operand arrives.
        autoEvaluate()
    }

    private fun backspace() {
        val expr = tvExpression.text.toString()
        if (expr.isNotEmpty()) {
            // Delete a whole operator like " + "
            if (expr.endsWith(" ")) {
                // A trailing space can only come from a padded operator, so three characters are
                // removed: "5 + " becomes "5".
                tvExpression.text = expr.substring(0, expr.length - 3)
            } else if (expr.endsWith("sin(") || expr.endsWith("cos(") || expr.endsWith("tan(") || expr.endsWith("log(")) {
                // Removes a whole function prefix at once. "sin(", "cos(", "tan(" and "log(" are
                // four characters each.
                tvExpression.text = expr.substring(0, expr.length - 4)
            } else if (expr.endsWith("ln(")) {
                tvExpression.text = expr.substring(0, expr.length - 3)
            } else {
                tvExpression.text = expr.substring(0, expr.length - 1)
            }
            // Runs only when something was deleted. An empty field leaves the preview untouched.
            autoEvaluate()
        }
    }

    private fun toggleSign() {
        val expr = tvExpression.text.toString()
        if (expr.isEmpty()) {
            // An empty field starts a negative number. No preview is computed, since "-" alone
            // cannot be parsed.
            tvExpression.text = "-"
            return
        }

        // Single negative term: drop the leading minus
        if (expr.startsWith("-") && !expr.contains(' ')) {
            // Applies when the whole text is one term with no spaces: "-12" becomes "12". A lone
            // "-" becomes an empty string.
            tvExpression.text = expr.substring(1)
            autoEvaluate()
            return
        }

        // Find the last term (after any space-separated operators)
        val parts = expr.split(" ")
        if (parts.isNotEmpty()) {
            val lastPart = parts.last()
            // Only a last part that parses as a number is toggled. "5 + 3" becomes "5 + -3" and
            // back again. A trailing operator leaves an empty last part, and text such as "sin(30"
            // or "3%" does not parse, so both are left unchanged.
            if (lastPart.isNotEmpty() && lastPart.toDoubleOrNull() != null) {
                val toggled = if (lastPart.startsWith("-")) lastPart.substring(1) else "-$lastPart"
                // Rejoins the earlier parts with single spaces and adds the separating space back
                // only when there were earlier parts.
                val newExpr = parts.dropLast(1).joinToString(" ") + (if (parts.size > 1) " " else "") + toggled
                tvExpression.text = newExpr
                autoEvaluate()
            }
        }
    }

    /**
     * Auto-evaluate expression to display a preview
     */
    private fun autoEvaluate() {
        // trim drops the trailing space of a pending operator before parsing.
        val expr = tvExpression.text.toString().trim()
        if (expr.isEmpty()) {
            tvResultPreview.text = "0"
            return
        }

        try {
            val realExpr = preprocessExpression(expr)
            val evaluator = ExpressionEvaluator()
            val result = evaluator.evaluate(realExpr)
            val formatted = formatResult(result)
            // An infinite or NaN result is shown here as "Error". For example, log(0) is not an
            // exception, so it reaches this line.
            tvResultPreview.text = formatted
        } catch (e: Exception) {
            // Ignore preview parse errors while typing
        }
    }

    /**
     * Execute final evaluation on '=' click
     */
    private fun performFinalCalculation() {
        val expr = tvExpression.text.toString().trim()
        if (expr.isEmpty()) return

        try {
            val realExpr = preprocessExpression(expr)
            val evaluator = ExpressionEvaluator()
            val result = evaluator.evaluate(realExpr)
            val formatted = formatResult(result)
            
            if (formatted != "Error") {
                // On success the old expression moves to the preview line with " =", and the
                // result becomes the new editable expression, so further input continues from it.
                tvResultPreview.text = expr + " ="
                tvExpression.text = formatted
            } else {
                // Results that are infinite or NaN, such as log of a negative number, keep the
                // current expression and only show a toast.
                Toast.makeText(this, "Math Error", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions thrown by the parser, including its division-by-zero and
            // negative-square-root checks, land here.
            Toast.makeText(this, "Invalid Expression", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Pre-process raw math string:
     * - replace symbols (×, ÷, π, e)
     * - balance parentheses
     * - Handle trailing percents
     */
    private fun preprocessExpression(expr: String): String {
        // Expands exponent notation first, because formatResult can put a result like
        // "1.234568e+12" back into the expression. That becomes "1234568000000" before the bare-e
        // replacement below would otherwise break it apart. The lookaround then inserts "*" next
        // to π or e ("2π" becomes "2*π", "πe" becomes "π*e"). This must happen before π and e are
        // replaced by digits, or "2π" would merge into one number. No "*" is inserted before "(",
        // so "2(3)" still fails to parse.
        var nestedExpr = Regex("""\d+(?:\.\d+)?e[+-]\d+""").replace(expr) { it.value.toBigDecimal().toPlainString() }
            .replace(Regex("""(?<=[\d.πe])(?=[πe])|(?<=[πe])(?=[\d.])"""), "*")
            .replace("×", "*")
            .replace("÷", "/")
            .replace("π", Math.PI.toString())
            .replace("e", Math.E.toString())

        // Balance open parentheses
        val openCount = nestedExpr.count { it == '(' }
        val closeCount = nestedExpr.count { it == ')' }
        // Only missing closing parentheses are added: "sin(30" becomes "sin(30)". Extra closing
        // parentheses are left for the parser, which rejects a stray ")" at the top level.
        if (openCount > closeCount) {
            nestedExpr += ")".repeat(openCount - closeCount)
        }

        // Resolve standard percentages: "50 + 10%" -> "50 + (10*0.01)"
        // Simple regex replacement for "number %"
        nestedExpr = nestedExpr.replace(Regex("""(\d+(?:\.\d+)?)\s*%"""), "($1*0.01)")

        return nestedExpr
    }

    /**
     * Format doubles cleanly: prevent trailing .0, round floating offset bugs
     */
    private fun formatResult(value: Double): String {
        // "Error" is the sentinel checked by performFinalCalculation.
        if (value.isInfinite() || value.isNaN()) return "Error"

        // If integer number, return plain number
        val longVal = value.toLong()
        // Integral values print with no fraction, and this check comes before the magnitude check,
        // so 1e15 prints as "1000000000000000". Values beyond the Long range fail the comparison
        // because toLong clamps them, so they fall through to scientific format.
        if (value == longVal.toDouble()) {
            return longVal.toString()
        }

        // Otherwise show rounded value
        if (abs(value) >= 1e12 || (abs(value) < 1e-4 && value != 0.0)) {
            // Very large or very small non-integers use six-digit scientific notation:
            // 1234567890123.5 becomes "1.234568e+12" and 0.00001234 becomes "1.234000e-05".
            // Locale.US keeps the dot separator, which the parser requires if the result is
            // reused.
            return String.format(Locale.US, "%.6e", value)
        }

        // Rounds to eight decimals, which hides floating-point noise: 0.1+0.2 gives "0.30000000",
        // which trims to "0.3".
        var formatted = String.format(Locale.US, "%.8f", value)
        // Strip abundant trailing zeros (e.g. 5.80000000 -> 5.8)
        if (formatted.contains(".")) {
            formatted = formatted.trimEnd('0')
            // Strip trailing dot if left
            if (formatted.endsWith(".")) {
                formatted = formatted.dropLast(1)
            }
        }
        return formatted
    }

    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // Any id other than 2 or 3 gets the same accent as id 1.
        val accentColor = when (themeId) {
            1 -> android.graphics.Color.parseColor("#2196F3")
            2 -> android.graphics.Color.parseColor("#4CAF50")
            3 -> android.graphics.Color.parseColor("#64748B")
            else -> android.graphics.Color.parseColor("#2196F3")
        }

        // Only the four operator buttons and equals receive the accent tint.
        val buttons = listOf(btnDivide, btnMultiply, btnSubtract, btnAdd, btnEquals)
        buttons.forEach { btn ->
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(accentColor)
        }

        // Apply gradient header background
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(android.graphics.Color.WHITE)
        btnBack.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
        btnToggleScientific.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#1E293B"))
        
        // Transparent status bar with light icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // On API 30 and above, the light-status-bar appearance is cleared through the insets
        // controller. The legacy flag is also cleared on every version, so the status bar icons
        // are drawn light on all of them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Expression Evaluator (Recursive Descent Parser; supports +, -, *, /, ^, %, sin, cos, tan, log, ln, sqrt)
    // ────────────────────────────────────────────────────────────────────────────
    class ExpressionEvaluator {
        fun evaluate(str: String): Double {
            // Each call builds a fresh anonymous object holding the cursor. pos is the index of
            // ch, and ch is the current character code or -1 past the end.
            return object {
                var pos = -1
                var ch = 0

                fun nextChar() {
                    pos++
                    ch = if (pos < str.length) str[pos].code else -1
                }

                /**
                 * Spaces are skipped only here. Every token check goes through eat, so the padded
                 * operators parse correctly and the cursor already sits on a digit or letter when
                 * parseFactor reads ch directly.
                 */
                fun eat(charToEat: Int): Boolean {
                    while (ch == ' '.code) nextChar()
                    if (ch == charToEat) {
                        nextChar()
                        return true
                    }
                    return false
                }

                fun parse(): Double {
                    nextChar()
                    val x = parseExpression()
                    // Anything left unconsumed makes the whole input invalid, for example the "("
                    // in "2(3)".
                    if (pos < str.length) throw RuntimeException("Unexpected: " + ch.toChar())
                    return x
                }

                // Grammar:
                // expression = term | expression `+` term | expression `-` term
                // term = factor | term `*` factor | term `/` factor | term `%` factor
                // factor = `+` factor | `-` factor | `(` expression `)` | number
                //        | functionName factor | factor `^` factor

                fun parseExpression(): Double {
                    // Handles the lowest precedence, left to right: "8 - 3 - 2" gives 3.
                    var x = parseTerm()
                    while (true) {
                        if (eat('+'.code)) {
                            x += parseTerm()
                        } else if (eat('-'.code)) {
                            x -= parseTerm()
                        } else {
                            return x
                        }
                    }
                }

                fun parseTerm(): Double {
                    var x = parseFactor()
                    while (true) {
                        if (eat('*'.code)) {
                            x *= parseFactor()
                        } else if (eat('/'.code)) {
                            val divisor = parseFactor()
                            // Exact zero throws instead of producing Infinity. A remainder by zero
                            // is not checked and yields NaN, which formatResult reports as
                            // "Error".
                            if (divisor == 0.0) throw ArithmeticException("Division by zero")
                            x /= divisor
                        } else if (eat('%'.code)) {
                            // This is the floating-point remainder: 7 % 3 gives 1.
                            x %= parseFactor()
                        } else {
                            return x
                        }
                    }
                }

                fun parseFactor(): Double {
                    // Unary signs recurse, so "--3" is 3. The operand includes any power, so
                    // "-2^2" is -(2^2), which is -4.
                    if (eat('+'.code)) return parseFactor()
                    if (eat('-'.code)) return -parseFactor()

                    var x: Double
                    val startPos = pos
                    if (eat('('.code)) { // parentheses
                        x = parseExpression()
                        // The return value is ignored, so a missing ")" is tolerated.
                        eat(')'.code)
                    } else if (ch in '0'.code..'9'.code || ch == '.'.code) { // numbers
                        while (ch in '0'.code..'9'.code || ch == '.'.code) nextChar()
                        x = str.substring(startPos, pos).toDouble()
                    } else if (ch in 'a'.code..'z'.code || ch == '√'.code) { // functions
                        // After preprocessing, letters appear only in function names. The whole
                        // run of letters or √ becomes the name.
                        while (ch in 'a'.code..'z'.code || ch == '√'.code) nextChar()
                        val func = str.substring(startPos, pos)
                        x = when (func) {
                            "√", "sqrt" -> {
                                // A function's argument is a full factor, including any power, so
                                // "√4^2" is √16, which is 4.
                                val arg = parseFactor()
                                if (arg < 0) throw ArithmeticException("Square root of negative number")
                                Math.sqrt(arg)
                            }
                            "sin" -> Math.sin(Math.toRadians(parseFactor()))
                            "cos" -> Math.cos(Math.toRadians(parseFactor()))
                            "tan" -> Math.tan(Math.toRadians(parseFactor()))
                            "log" -> Math.log10(parseFactor())
                            "ln" -> Math.log(parseFactor())
                            else -> throw RuntimeException("Unknown function: $func")
                        }
                    } else {
                        throw RuntimeException("Unexpected: " + ch.toChar())
                    }

                    if (eat('^'.code)) { // Power operator
                        // The exponent is parsed by parseFactor, which itself consumes "^", so
                        // powers associate to the right ("2^3^2" is 2^9, which is 512) and the
                        // exponent may be negative ("2^-1" is 0.5).
                        x = Math.pow(x, parseFactor())
                    }

                    return x
                }
            }.parse()
        }
    }
}
