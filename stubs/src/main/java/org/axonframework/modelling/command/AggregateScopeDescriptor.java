// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.modelling.command;

import org.axonframework.messaging.ScopeDescriptor;

/** The scope of one aggregate instance: its type and identifier. */
public record AggregateScopeDescriptor(String type, Object identifier) implements ScopeDescriptor {
}
