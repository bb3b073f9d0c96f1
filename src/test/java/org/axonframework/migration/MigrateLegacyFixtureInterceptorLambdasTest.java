/*
 * Checks a recipe that rewrites interceptor lambdas into the three-parameter form (message,
 * context, chain) -> chain.proceed(message, context). It covers lambdas passed to the legacy
 * fixture and to StubDeadlineManager, and it marks interceptors it cannot rewrite. Two shapes are
 * rewritten: dispatch interceptors written as messages -> (i, m) -> ... and handler interceptors
 * written as (unitOfWork, chain) -> .... Other arguments are either left alone or marked. Only the
 * third test wraps its expected text in RecipeTestSupport.marked; the first two compare exact
 * text, so they must produce no markers at all.
 */
package org.axonframework.migration;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class MigrateLegacyFixtureInterceptorLambdasTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The new lambdas are built without type attribution: their Axon Framework 5 types are not on the classpath.
        RecipeTestSupport.configure(spec).recipe(new MigrateLegacyFixtureInterceptorLambdas())
                .afterTypeValidationOptions(TypeValidation.none());
    }

    /**
     * Five shapes, traced. messages -> (i, m) -> m returns the message unchanged, so it becomes a
     * plain chain.proceed(message, context). In a block body, m is renamed to message and return m
     * becomes return chain.proceed(message, context). In a handler body, chain.proceed() gains the
     * two arguments and unitOfWork.getMessage() turns into message. The last block's only extra
     * statement is an identity transformMessage(deadline -> deadline); that statement is dropped
     * and the block collapses to an expression lambda.
     */
    @Test
    void rewritesEachInterceptorShape() {
        rewriteRun(java(
                """
                import org.axonframework.test.saga.SagaTestFixture;

                class OrderSagaTest {
                    void test(SagaTestFixture<Object> fixture) {
                        fixture.registerDeadlineDispatchInterceptor(messages -> (i, m) -> m);
                        fixture.registerDeadlineDispatchInterceptor(messages -> (i, m) -> {
                            System.out.println(m);
                            return m;
                        });
                        fixture.registerDeadlineHandlerInterceptor((unitOfWork, chain) -> chain.proceed());
                        fixture.registerEventHandlerInterceptor((unitOfWork, chain) -> {
                            System.out.println(unitOfWork.getMessage().getPayload());
                            return chain.proceed();
                        });
                        fixture.registerDeadlineHandlerInterceptor((unitOfWork, chain) -> {
                            unitOfWork.transformMessage(deadline -> deadline);
                            return chain.proceed();
                        });
                    }
                }
                """,
                """
                import org.axonframework.test.saga.SagaTestFixture;

                class OrderSagaTest {
                    void test(SagaTestFixture<Object> fixture) {
                        fixture.registerDeadlineDispatchInterceptor((message, context, chain) -> chain.proceed(message, context));
                        fixture.registerDeadlineDispatchInterceptor((message, context, chain) -> {
                            System.out.println(message);
                            return chain.proceed(message, context);
                        });
                        fixture.registerDeadlineHandlerInterceptor((message, context, chain) -> chain.proceed(message, context));
                        fixture.registerEventHandlerInterceptor((message, context, chain) -> {
                            System.out.println(message.getPayload());
                            return chain.proceed(message, context);
                        });
                        fixture.registerDeadlineHandlerInterceptor((message, context, chain) -> chain.proceed(message, context));
                    }
                }
                """));
    }

    /**
     * Java does not let a lambda parameter reuse the name of a local variable or parameter in
     * scope. The enclosing method already has a parameter called message and a local called
     * context, so the new parameters become message1 and context1. The name chain is free and is
     * kept. The call here is registerDispatchInterceptor on StubDeadlineManager, so that type is
     * covered as well as the fixture.
     */
    @Test
    void stepsAroundNamesInScopeOnTheStubDeadlineManager() {
        rewriteRun(java(
                """
                import org.axonframework.test.deadline.StubDeadlineManager;

                class OrderSagaTest {
                    void test(StubDeadlineManager deadlineManager, String message) {
                        String context = message;
                        deadlineManager.registerDispatchInterceptor(messages -> (i, m) -> m);
                    }
                }
                """,
                """
                import org.axonframework.test.deadline.StubDeadlineManager;

                class OrderSagaTest {
                    void test(StubDeadlineManager deadlineManager, String message) {
                        String context = message;
                        deadlineManager.registerDispatchInterceptor((message1, context1, chain) -> chain.proceed(message1, context1));
                    }
                }
                """));
    }

    /**
     * An interceptor passed as a variable is left as it is, with no marker. Two arguments fit
     * neither rewritable shape: a method reference such as interceptor::handle, and a handler
     * lambda that returns unitOfWork rather than chain.proceed(). Each of them gets a marker
     * naming the target form.
     */
    @Test
    void marksInterceptorsOfOtherShapes() {
        rewriteRun(java(
                """
                import org.axonframework.deadline.DeadlineMessage;
                import org.axonframework.messaging.MessageDispatchInterceptor;
                import org.axonframework.test.saga.FixtureConfiguration;

                class OrderSagaTest {
                    void test(FixtureConfiguration fixture, MessageDispatchInterceptor<DeadlineMessage<?>> interceptor) {
                        fixture.registerDeadlineDispatchInterceptor(interceptor);
                        fixture.registerDeadlineDispatchInterceptor(interceptor::handle);
                        fixture.registerDeadlineHandlerInterceptor((unitOfWork, chain) -> unitOfWork);
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import org.axonframework.deadline.DeadlineMessage;
                import org.axonframework.messaging.MessageDispatchInterceptor;
                import org.axonframework.test.saga.FixtureConfiguration;

                class OrderSagaTest {
                    void test(FixtureConfiguration fixture, MessageDispatchInterceptor<DeadlineMessage<?>> interceptor) {
                        fixture.registerDeadlineDispatchInterceptor(interceptor);
                        // TODO(axon4to5): rewrite this dispatch interceptor as (message, context, chain) -> chain.proceed(message, context).
                        fixture.registerDeadlineDispatchInterceptor(interceptor::handle);
                        // TODO(axon4to5): rewrite this handler interceptor as (message, context, chain) -> chain.proceed(message, context).
                        fixture.registerDeadlineHandlerInterceptor((unitOfWork, chain) -> unitOfWork);
                    }
                }
                """)));
    }
}
