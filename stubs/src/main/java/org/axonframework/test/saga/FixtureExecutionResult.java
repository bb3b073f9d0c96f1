// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.test.saga;

import java.time.Duration;

public interface FixtureExecutionResult {

    FixtureExecutionResult expectActiveSagas(int expected);

    FixtureExecutionResult expectScheduledEvent(Duration duration, Object event);

    FixtureExecutionResult expectScheduledDeadlineWithName(Duration duration, String deadlineName);
}
