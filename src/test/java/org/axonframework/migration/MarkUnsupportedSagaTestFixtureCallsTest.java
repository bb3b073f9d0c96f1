package org.axonframework.migration;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

class MarkUnsupportedSagaTestFixtureCallsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // RecipeTestSupport.configure puts the shared classpath on both parsers, so the Axon types
        // used in the inputs get attributed.
        RecipeTestSupport.configure(spec).recipe(new MarkUnsupportedSagaTestFixtureCalls());
    }

    /**
     * Each of these gets its own marker: a field typed as FixtureConfiguration but built as
     * SagaTestFixture, and each of the three unsupported calls. A chain gets one marker per
     * problem, and all of them go above the statement's first line: here one for a Map<String,
     * Object> metadata argument and one for expectScheduledEvent. The last chain passes a
     * Map<String, String> and asserts expectActiveSagas, and it stays unmarked. The same goes for
     * whenPublishingA with the String map.
     */
    @Test
    void marksWhatTheLegacyFixtureNoLongerSupports() {
        rewriteRun(java(
                """
                import java.time.Duration;
                import java.util.Map;
                import org.axonframework.test.saga.FixtureConfiguration;
                import org.axonframework.test.saga.SagaTestFixture;

                class OrderSagaTest {
                    private FixtureConfiguration fixture = new SagaTestFixture<>(Object.class);

                    void test(SagaTestFixture<Object> saga, Map<String, Object> metaData, Map<String, String> headers) {
                        saga.withTransienceCheckDisabled();
                        saga.registerCommandGateway(Runnable.class);
                        saga.registerListenerInvocationErrorHandler(null);
                        saga.givenAPublished("created", metaData)
                                .whenPublishingA("paid", headers)
                                .expectScheduledEvent(Duration.ofDays(1), "reminder");
                        saga.givenAPublished("created", headers).whenPublishingA("paid").expectActiveSagas(1);
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import java.time.Duration;
                import java.util.Map;
                import org.axonframework.test.saga.FixtureConfiguration;
                import org.axonframework.test.saga.SagaTestFixture;

                class OrderSagaTest {
                    // TODO(axon4to5): declare this fixture as SagaTestFixture and call stop() on it in an @AfterEach method.
                    private FixtureConfiguration fixture = new SagaTestFixture<>(Object.class);

                    void test(SagaTestFixture<Object> saga, Map<String, Object> metaData, Map<String, String> headers) {
                        // TODO(axon4to5): delete this withTransienceCheckDisabled() call.
                        saga.withTransienceCheckDisabled();
                        // TODO(axon4to5): replace registerCommandGateway(..), which axoniq-legacy-test does not have.
                        saga.registerCommandGateway(Runnable.class);
                        // TODO(axon4to5): replace registerListenerInvocationErrorHandler(..), which axoniq-legacy-test does not have.
                        saga.registerListenerInvocationErrorHandler(null);
                        // TODO(axon4to5): pass this metadata as a Map<String, String>.
                        // TODO(axon4to5): remove or replace this scheduled event assertion.
                        saga.givenAPublished("created", metaData)
                                .whenPublishingA("paid", headers)
                                .expectScheduledEvent(Duration.ofDays(1), "reminder");
                        saga.givenAPublished("created", headers).whenPublishingA("paid").expectActiveSagas(1);
                    }
                }
                """)));
    }

    /**
     * Only one text is given, so the output must equal the input. These calls share names with the
     * fixture's methods, but they are declared on this unrelated class and are left as they are.
     */
    @Test
    void leavesCallsOfTheSameNamesOnOtherTypes() {
        rewriteRun(java(
                """
                class Fixture {
                    Fixture withTransienceCheckDisabled() {
                        return this;
                    }

                    void expectNoScheduledEvents() {
                    }

                    void test() {
                        withTransienceCheckDisabled().expectNoScheduledEvents();
                    }
                }
                """));
    }
}
