// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.eventsourcing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventSourcingHandler {}
