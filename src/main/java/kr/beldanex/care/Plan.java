/*
 * Holds a one-off or repeating schedule at a fixed local time and finds the next firing instant
 * after a given moment.
 */
package kr.beldanex.care;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.StringJoiner;

final class Plan {
    final LocalDate start, end;
    final LocalTime time;
    /**
     * 0 means once, 128 every other day counted from start, and 1 to 127 are weekday bits with
     * Monday as bit 0, so 5 is Monday and Wednesday.
     */
    final int mask;

    Plan(String startText, String endText, String timeText, int maskValue) {
        start = LocalDate.parse(startText);
        end = maskValue == 0 ? start : LocalDate.parse(endText);
        time = LocalTime.parse(timeText);
        mask = maskValue;
        if (end.isBefore(start) || maskValue < 0 || maskValue > 128)
            throw new IllegalArgumentException("시작일과 종료일을 확인해 주세요.");
    }

    long next(long fromMillis, ZoneId zone) {
        LocalDate date = Instant.ofEpochMilli(fromMillis).atZone(zone).toLocalDate();
        if (date.isBefore(start)) date = start;
        // Scans at most nine dates from the later of today and start, reaching the same weekday a
        // week later when today's time has passed; returns 0 when nothing in range qualifies.
        for (int i = 0; i < 9 && !date.isAfter(end); i++, date = date.plusDays(1)) {
            if (mask == 128 && (date.toEpochDay() - start.toEpochDay()) % 2 != 0) continue;
            if (mask > 0 && mask < 128 && (mask & (1 << (date.getDayOfWeek().getValue() - 1))) == 0) continue;
            ZonedDateTime candidate = date.atTime(time).atZone(zone);
            // 서머타임으로 존재하지 않는 시각은 건너뛰고, 반복되는 시각은 앞선 오프셋 하나만 사용한다.
            if (!candidate.toLocalTime().equals(time)) continue;
            long epoch = candidate.toInstant().toEpochMilli();
            if (epoch > fromMillis) return epoch;
        }
        return 0;
    }

    String label() {
        if (mask == 0) return "한 번";
        if (mask == 128) return "격일";
        if (mask == 127) return "매일";
        StringJoiner joiner = new StringJoiner("·");
        for (int i = 0; i < 7; i++) if ((mask & (1 << i)) != 0) joiner.add("월화수목금토일".substring(i, i + 1));
        return "매주 " + joiner;
    }
}
