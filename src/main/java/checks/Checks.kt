package checks

// Shared checks behind WallpaperUtils' argument, state and arithmetic helpers.
object Checks {
    // Fills each %s of the template with the next argument in order. Arguments left over are
    // appended in square brackets; with too few arguments the remaining %s stay as they are.
    @JvmStatic
    fun format(template: String, vararg args: Any?): String {
        val builder = StringBuilder()
        var templateStart = 0
        var i = 0
        while (i < args.size) {
            val placeholderStart = template.indexOf("%s", templateStart)
            if (placeholderStart == -1) {
                break
            }
            builder.append(template, templateStart, placeholderStart).append(args[i++])
            templateStart = placeholderStart + 2
        }
        builder.append(template, templateStart, template.length)
        if (i < args.size) {
            builder.append(args.drop(i).joinToString(", ", " [", "]"))
        }
        return builder.toString()
    }

    @JvmStatic
    fun checkRoundingUnnecessary(condition: Boolean) {
        if (!condition) {
            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
        }
    }

    @JvmStatic
    fun checkNonNegative(value: Long, name: String) {
        if (value < 0) {
            throw IllegalArgumentException("$name ($value) must be >= 0")
        }
    }
}
