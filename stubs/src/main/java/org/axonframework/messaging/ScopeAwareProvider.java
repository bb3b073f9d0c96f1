// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.messaging;

public interface ScopeAwareProvider {
}
