// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.deadline;

import java.time.Duration;
import java.time.Instant;

import org.axonframework.messaging.MessageDispatchInterceptor;
import org.axonframework.messaging.MessageHandlerInterceptor;
import org.axonframework.messaging.ScopeDescriptor;

/**
 * Schedules and cancels deadlines. The overloads without a {@link ScopeDescriptor} target the scope that the calling
 * handler runs in; each schedule returns the id that {@link #cancelSchedule} takes.
 */
public interface DeadlineManager {

    String schedule(Instant triggerDateTime, String deadlineName);

    String schedule(Instant triggerDateTime, String deadlineName, Object payload);

    String schedule(Instant triggerDateTime, String deadlineName, Object payload, ScopeDescriptor scope);

    String schedule(Duration triggerDuration, String deadlineName);

    String schedule(Duration triggerDuration, String deadlineName, Object payload);

    String schedule(Duration triggerDuration, String deadlineName, Object payload, ScopeDescriptor scope);

    void cancelSchedule(String deadlineName, String scheduleId);

    void cancelAllWithinScope(String deadlineName);

    void cancelAllWithinScope(String deadlineName, ScopeDescriptor scope);

    void registerDispatchInterceptor(MessageDispatchInterceptor<? super DeadlineMessage<?>> interceptor);

    void registerHandlerInterceptor(MessageHandlerInterceptor<? super DeadlineMessage<?>> interceptor);
}
