package org.axonframework.migration;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class MarkDeadlineManagerCallsInCallbacksTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        RecipeTestSupport.configure(spec).recipe(new MarkDeadlineManagerCallsInCallbacks());
    }

    /**
     * The first cancelAllWithinScope runs directly in the handler and is left alone. The second
     * sits in a thenAccept lambda that runs when the future completes, so the marker goes above
     * the whole supplyAsync statement rather than inside the lambda.
     */
    @Test
    void marksACallInACompletionStageCallback() {
        rewriteRun(java(
                """
                import java.util.concurrent.CompletableFuture;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("now");
                        CompletableFuture.supplyAsync(() -> event)
                                .thenAccept(id -> deadlineManager.cancelAllWithinScope(id));
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import java.util.concurrent.CompletableFuture;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("now");
                        // TODO(axon4to5): use the DeadlineManager in the handler, not in a callback.
                        CompletableFuture.supplyAsync(() -> event)
                                .thenAccept(id -> deadlineManager.cancelAllWithinScope(id));
                    }
                }
                """)));
    }

    /**
     * Three statements, each marked once: a method reference passed to subscribe, an anonymous
     * Consumer whose accept calls the manager, and a zipWith that only carries the manager as a
     * value with no call on it. Here the manager is a field rather than a handler parameter, and
     * it is still recognised.
     */
    @Test
    void marksMethodReferencesAnonymousClassesAndReactorOperators() {
        rewriteRun(java(
                """
                import java.util.function.Consumer;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;
                import reactor.core.publisher.Flux;
                import reactor.core.publisher.Mono;

                class OrderSaga {
                    private DeadlineManager deadlineManager;

                    @SagaEventHandler(associationProperty = "id")
                    void on(String event) {
                        Mono.just("expire").subscribe(deadlineManager::cancelAllWithinScope);
                        Flux.just(event).doOnNext(new Consumer<String>() {
                            public void accept(String id) {
                                deadlineManager.cancelAllWithinScope(id);
                            }
                        }).subscribe();
                        Mono.just(event).zipWith(Mono.just(deadlineManager)).subscribe();
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import java.util.function.Consumer;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;
                import reactor.core.publisher.Flux;
                import reactor.core.publisher.Mono;

                class OrderSaga {
                    private DeadlineManager deadlineManager;

                    @SagaEventHandler(associationProperty = "id")
                    void on(String event) {
                        // TODO(axon4to5): use the DeadlineManager in the handler, not in a callback.
                        Mono.just("expire").subscribe(deadlineManager::cancelAllWithinScope);
                        // TODO(axon4to5): use the DeadlineManager in the handler, not in a callback.
                        Flux.just(event).doOnNext(new Consumer<String>() {
                            public void accept(String id) {
                                deadlineManager.cancelAllWithinScope(id);
                            }
                        }).subscribe();
                        // TODO(axon4to5): use the DeadlineManager in the handler, not in a callback.
                        Mono.just(event).zipWith(Mono.just(deadlineManager)).subscribe();
                    }
                }
                """)));
    }

    /**
     * DeadlineManager is not imported, so its type is unresolved. The parameter is still
     * recognised because its declared type is written DeadlineManager, even though the parameter
     * is named deadlines. Type validation is off so the unresolved type does not fail the test.
     */
    @Test
    void recognisesAnUnresolvedDeadlineManagerParameterByItsName() {
        rewriteRun(spec -> spec.typeValidationOptions(TypeValidation.none()), java(
                """
                import java.util.concurrent.CompletableFuture;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager deadlines) {
                        CompletableFuture.runAsync(() -> deadlines.cancelAllWithinScope(event));
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import java.util.concurrent.CompletableFuture;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager deadlines) {
                        // TODO(axon4to5): use the DeadlineManager in the handler, not in a callback.
                        CompletableFuture.runAsync(() -> deadlines.cancelAllWithinScope(event));
                    }
                }
                """)));
    }

    @Test
    void leavesCallbacksOutsideASaga() {
        rewriteRun(java(
                """
                import java.util.concurrent.CompletableFuture;
                import org.axonframework.deadline.DeadlineManager;

                class OrderService {
                    void cancel(String id, DeadlineManager deadlineManager) {
                        CompletableFuture.runAsync(() -> deadlineManager.cancelAllWithinScope(id));
                    }
                }
                """));
    }
}
