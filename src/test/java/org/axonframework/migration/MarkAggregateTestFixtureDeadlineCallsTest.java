package org.axonframework.migration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class MarkAggregateTestFixtureDeadlineCallsTest implements RewriteTest {

    /**
     * Shared input holding one interceptor registration, one aggregate chain ending in a deadline
     * assertion, one aggregate chain with no deadline call, and one saga chain with the same
     * deadline assertion.
     */
    private static final String BEFORE = """
            import java.time.Duration;
            import org.axonframework.test.aggregate.AggregateTestFixture;
            import org.axonframework.test.saga.SagaTestFixture;

            class OrderTest {
                void test(AggregateTestFixture<Object> fixture, SagaTestFixture<Object> saga) {
                    fixture.registerDeadlineDispatchInterceptor(messages -> (i, m) -> m);
                    fixture.given("created").when("pay").expectScheduledDeadlineWithName(Duration.ofDays(1), "expire");
                    fixture.given("created").when("pay").expectEvents("paid");
                    saga.whenPublishingA("paid").expectScheduledDeadlineWithName(Duration.ofDays(1), "expire");
                }
            }
            """;

    @Override
    public void defaults(RecipeSpec spec) {
        // Passes null as the recipe's single argument; the wording this yields is the one checked
        // in the first test.
        RecipeTestSupport.configure(spec).recipe(new MarkAggregateTestFixtureDeadlineCalls(null));
    }

    /**
     * Each matching statement gets one marker, worded by kind: interceptor registration or
     * deadline test. expectEvents on the same fixture and the saga fixture's deadline assertion
     * are left as they were.
     */
    @Test
    void marksDeadlineAssertionsAndInterceptorsButNoSagaFixtureCall() {
        rewriteRun(java(BEFORE, RecipeTestSupport.marked("""
                import java.time.Duration;
                import org.axonframework.test.aggregate.AggregateTestFixture;
                import org.axonframework.test.saga.SagaTestFixture;

                class OrderTest {
                    void test(AggregateTestFixture<Object> fixture, SagaTestFixture<Object> saga) {
                        // TODO(axon4to5): move this deadline interceptor registration off the fixture, or remove it.
                        fixture.registerDeadlineDispatchInterceptor(messages -> (i, m) -> m);
                        // TODO(axon4to5): rewrite this aggregate deadline test without the fixture's deadline and time calls.
                        fixture.given("created").when("pay").expectScheduledDeadlineWithName(Duration.ofDays(1), "expire");
                        fixture.given("created").when("pay").expectEvents("paid");
                        saga.whenPublishingA("paid").expectScheduledDeadlineWithName(Duration.ofDays(1), "expire");
                    }
                }
                """)));
    }

    /**
     * With axoniqLegacy true the markers grow longer. The after check therefore looks only for two
     * fragments: the interceptor marker now points away from AxonTestFixture, and the deadline
     * marker says axoniq-legacy-test supports deadlines on SagaTestFixture only.
     */
    @Test
    void explainsTheLegacyCommandWithAxoniqLegacy() {
        // Set from YAML, as the host sets it.
        rewriteRun(spec -> spec.recipeFromYaml("""
                        type: specs.openrewrite.org/v1beta/recipe
                        name: org.axonframework.migration.test.Legacy
                        displayName: Legacy markers
                        description: Marks the aggregate fixture's deadline calls for axoniq-legacy.
                        recipeList:
                          - org.axonframework.migration.MarkAggregateTestFixtureDeadlineCalls:
                              axoniqLegacy: true
                        """, "org.axonframework.migration.test.Legacy"),
                java(BEFORE, spec -> spec.after(actual -> {
                    assertThat(actual)
                            .contains("// TODO(axon4to5): move this deadline interceptor registration off the fixture."
                                    + " AxonTestFixture has no deadline manager to intercept; register")
                            .contains("axoniq-legacy-test supports deadlines on SagaTestFixture only");
                    // Returning actual makes the produced text the expected text, so only the
                    // contains checks decide the result.
                    return actual;
                })));
    }

    /**
     * OrderFixture is unresolved, so only the imports can tell which fixture is meant. OrderTest
     * imports only the aggregate test wildcard, and whenTimeElapses is marked there. OrderSagaTest
     * also imports the saga wildcard, and the same call is left alone.
     */
    @Test
    void marksUnresolvedCallsOnlyWhereTheAggregateFixtureAloneIsImported() {
        // Method body and closing braces shared by both files; each file appends it to its own
        // header.
        String test = """
                void test(OrderFixture fixture) {
                    fixture.whenTimeElapses(Duration.ofDays(1));
                }
            }
            """;
        // Type validation is off because OrderFixture resolves to no type.
        rewriteRun(spec -> spec.typeValidationOptions(TypeValidation.none()),
                java("""
                        import java.time.Duration;
                        import org.axonframework.test.aggregate.*;

                        class OrderTest {
                        """ + test,
                        RecipeTestSupport.marked("""
                        import java.time.Duration;
                        import org.axonframework.test.aggregate.*;

                        class OrderTest {
                            void test(OrderFixture fixture) {
                                // TODO(axon4to5): rewrite this aggregate deadline test without the fixture's deadline and time calls.
                                fixture.whenTimeElapses(Duration.ofDays(1));
                            }
                        }
                        """)),
                java("""
                        import java.time.Duration;
                        import org.axonframework.test.aggregate.*;
                        import org.axonframework.test.saga.*;

                        class OrderSagaTest {
                        """ + test));
    }
}
