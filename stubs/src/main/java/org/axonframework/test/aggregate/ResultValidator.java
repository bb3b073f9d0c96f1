// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.test.aggregate;

import java.time.Duration;

public interface ResultValidator<T> {

    ResultValidator<T> expectEvents(Object... expectedEvents);

    ResultValidator<T> expectScheduledDeadlineWithName(Duration duration, String deadlineName);
}
