package util

import java.math.BigDecimal
import java.math.RoundingMode

object TimeUtils {
    // Returns value * multiplier / divisor rounded by roundingMode. The product is exact, so it
    // cannot overflow on the way; a result outside the Long range throws ArithmeticException.
    @JvmStatic
    fun scaleLargeValue(value: Long, multiplier: Long, divisor: Long, roundingMode: RoundingMode): Long {
        return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiplier))
            .divide(BigDecimal.valueOf(divisor), 0, roundingMode).longValueExact()
    }
}
