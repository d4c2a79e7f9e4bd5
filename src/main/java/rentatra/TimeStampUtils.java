package rentatra;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Converts java.time values to the binary COPY forms of PostgreSQL, whose epoch is 2000-01-01.
 */
public class TimeStampUtils {
    private static final LocalDate PG_EPOCH_DATE = LocalDate.of(2000, 1, 1);
    private static final LocalDateTime PG_EPOCH = PG_EPOCH_DATE.atStartOfDay();

    // days since 2000-01-01
    public static int toPgDays(LocalDate value) {
        // Negative for dates before 2000; for example, 2000-01-31 gives 30.
        return (int) ChronoUnit.DAYS.between(PG_EPOCH_DATE, value);
    }

    // microseconds since midnight
    public static long convertTIMEtoPGTIME(LocalTime value) {
        // Digits finer than a microsecond are dropped.
        return value.toNanoOfDay() / 1000L;
    }

    // microseconds since 2000-01-01 00:00:00
    public static long convertToPostgresTimeStamp(LocalDateTime value) {
        // For example, 2000-01-01T00:00:01 gives 1000000.
        return ChronoUnit.MICROS.between(PG_EPOCH, value);
    }
}
