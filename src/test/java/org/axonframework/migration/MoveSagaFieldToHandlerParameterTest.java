/*
 * Checks a recipe that removes an injected field from a saga and passes its value as a new
 * parameter to each handler and helper that reads it. Uses of the field are renamed to the
 * parameter, private helpers gain the parameter and their callers pass it, and the setter or
 * injection annotation that filled the field goes away along with its import. The constructor
 * takes a fully qualified type name. The defaults pass null and still see a DeadlineManager field
 * moved, while one test names the type explicitly. Exact expected texts are compared, so no
 * markers may appear.
 */
package org.axonframework.migration;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.kotlin.Assertions.kotlin;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class MoveSagaFieldToHandlerParameterTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The recipe renames the field's uses and adds call arguments without attributing them anew.
        RecipeTestSupport.configure(spec).recipe(new MoveSagaFieldToHandlerParameter(null))
                .afterTypeValidationOptions(TypeValidation.none());
    }

    @Test
    void movesAnInjectedFieldIntoTheHandlersAndHelpers() {
        rewriteRun(java(
                """
                import java.time.Duration;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.deadline.annotation.DeadlineHandler;
                import org.axonframework.modelling.saga.SagaEventHandler;
                import org.springframework.beans.factory.annotation.Autowired;

                class OrderSaga {
                    private DeadlineManager deadlineManager;

                    @Autowired
                    void setDeadlineManager(DeadlineManager deadlineManager) {
                        this.deadlineManager = deadlineManager;
                    }

                    @SagaEventHandler(associationProperty = "id")
                    void on(String event) {
                        schedule();
                    }

                    @DeadlineHandler
                    void onExpired() {
                        this.deadlineManager.cancelAllWithinScope("expire");
                    }

                    private void schedule() {
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }
                }
                """,
                """
                import java.time.Duration;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.deadline.DeadlineMessage;
                import org.axonframework.deadline.annotation.DeadlineHandler;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager deadlineManager) {
                        schedule(deadlineManager);
                    }

                    @DeadlineHandler
                    void onExpired(DeadlineMessage deadlineMessage, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }

                    private void schedule(DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }
                }
                """));
    }

    @Test
    void reusesAHandlerParameterOfTheConfiguredType() {
        rewriteRun(spec -> spec.recipe(new MoveSagaFieldToHandlerParameter("org.axonframework.deadline.DeadlineManager")),
                java(
                """
                import javax.inject.Inject;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @Inject
                    private transient DeadlineManager deadlines;

                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager manager) {
                        deadlines.cancelAllWithinScope("expire");
                    }

                    @SagaEventHandler(associationProperty = "id")
                    void on(Integer event) {
                        deadlines.cancelAllWithinScope("expire");
                    }
                }
                """,
                """
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    void on(String event, DeadlineManager manager) {
                        manager.cancelAllWithinScope("expire");
                    }

                    @SagaEventHandler(associationProperty = "id")
                    void on(Integer event, DeadlineManager deadlines) {
                        deadlines.cancelAllWithinScope("expire");
                    }
                }
                """));
    }

    /**
     * Only the input is given, so nothing may change. The field is read inside an anonymous
     * Runnable's run(), and in that case the field, its setter and the Autowired import all stay.
     */
    @Test
    void leavesAFieldThatAnAnonymousClassReads() {
        rewriteRun(java(
                """
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.saga.SagaEventHandler;
                import org.springframework.beans.factory.annotation.Autowired;

                class OrderSaga {
                    private DeadlineManager deadlineManager;

                    @Autowired
                    void setDeadlineManager(DeadlineManager deadlineManager) {
                        this.deadlineManager = deadlineManager;
                    }

                    @SagaEventHandler(associationProperty = "id")
                    void on(String event) {
                        new Thread(new Runnable() {
                            public void run() {
                                deadlineManager.cancelAllWithinScope("expire");
                            }
                        }).start();
                    }
                }
                """));
    }

    @Test
    void movesAPropertyOfAFinalKotlinSaga() {
        rewriteRun(kotlin(
                """
                import org.axonframework.deadline.DeadlineManager
                import org.axonframework.modelling.saga.SagaEventHandler
                import org.springframework.beans.factory.annotation.Autowired

                class OrderSaga {
                    private lateinit var deadlineManager: DeadlineManager

                    @Autowired
                    fun setDeadlineManager(manager: DeadlineManager) {
                        deadlineManager = manager
                    }

                    @SagaEventHandler(associationProperty = "id")
                    fun on(event: String) {
                        deadlineManager.cancelAllWithinScope("expire")
                    }
                }
                """,
                """
                import org.axonframework.deadline.DeadlineManager
                import org.axonframework.modelling.saga.SagaEventHandler

                class OrderSaga {
                    @SagaEventHandler(associationProperty = "id")
                    fun on(event: String, deadlineManager: DeadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire")
                    }
                }
                """));
    }
}
