// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.test.deadline;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.axonframework.deadline.DeadlineManager;
import org.axonframework.deadline.DeadlineMessage;
import org.axonframework.messaging.MessageDispatchInterceptor;
import org.axonframework.messaging.MessageHandlerInterceptor;
import org.axonframework.messaging.ScopeDescriptor;

/**
 * A deadline manager for tests that keeps its deadlines in memory and triggers none. A deadline scheduled without a
 * scope is kept with a {@code null} scope.
 */
public class StubDeadlineManager implements DeadlineManager {

    private record ScheduledDeadline(String scheduleId, Instant triggerDateTime, String deadlineName,
                                     Object payload, ScopeDescriptor scope) {
    }

    private final List<ScheduledDeadline> deadlines = new ArrayList<>();
    private final List<MessageDispatchInterceptor<? super DeadlineMessage<?>>> dispatchInterceptors =
            new ArrayList<>();
    private final List<MessageHandlerInterceptor<? super DeadlineMessage<?>>> handlerInterceptors = new ArrayList<>();

    @Override
    public String schedule(Instant triggerDateTime, String deadlineName) {
        return schedule(triggerDateTime, deadlineName, null, null);
    }

    @Override
    public String schedule(Instant triggerDateTime, String deadlineName, Object payload) {
        return schedule(triggerDateTime, deadlineName, payload, null);
    }

    @Override
    public String schedule(Instant triggerDateTime, String deadlineName, Object payload, ScopeDescriptor scope) {
        String scheduleId = UUID.randomUUID().toString();
        deadlines.add(new ScheduledDeadline(scheduleId, triggerDateTime, deadlineName, payload, scope));
        return scheduleId;
    }

    @Override
    public String schedule(Duration triggerDuration, String deadlineName) {
        return schedule(triggerDuration, deadlineName, null, null);
    }

    @Override
    public String schedule(Duration triggerDuration, String deadlineName, Object payload) {
        return schedule(triggerDuration, deadlineName, payload, null);
    }

    @Override
    public String schedule(Duration triggerDuration, String deadlineName, Object payload, ScopeDescriptor scope) {
        // Measures the delay from the system clock, unlike Axon's stub, which adds the duration to
        // its own adjustable current time.
        return schedule(Instant.now().plus(triggerDuration), deadlineName, payload, scope);
    }

    @Override
    public void cancelSchedule(String deadlineName, String scheduleId) {
        deadlines.removeIf(deadline -> deadline.deadlineName().equals(deadlineName)
                && deadline.scheduleId().equals(scheduleId));
    }

    @Override
    public void cancelAllWithinScope(String deadlineName) {
        // Removes only deadlines kept with a null scope, whereas Axon's default resolves the scope
        // of the current call.
        cancelAllWithinScope(deadlineName, null);
    }

    @Override
    public void cancelAllWithinScope(String deadlineName, ScopeDescriptor scope) {
        deadlines.removeIf(deadline -> deadline.deadlineName().equals(deadlineName)
                && Objects.equals(deadline.scope(), scope));
    }

    @Override
    public void registerDispatchInterceptor(MessageDispatchInterceptor<? super DeadlineMessage<?>> interceptor) {
        // Interceptors are only collected here; Axon's stub applies dispatch interceptors when it
        // schedules and handler interceptors when it triggers.
        dispatchInterceptors.add(interceptor);
    }

    @Override
    public void registerHandlerInterceptor(MessageHandlerInterceptor<? super DeadlineMessage<?>> interceptor) {
        handlerInterceptors.add(interceptor);
    }
}
