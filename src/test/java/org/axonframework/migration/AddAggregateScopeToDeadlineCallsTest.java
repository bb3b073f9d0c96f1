package org.axonframework.migration;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.kotlin.Assertions.kotlin;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

/**
 * Each test passes a source's text before and, where a change is expected, after; a single text
 * means the recipe must leave that source untouched.
 */
class AddAggregateScopeToDeadlineCallsTest implements RewriteTest {

    private static final String TODO = "// TODO(axon4to5): pass the aggregate scope to this DeadlineManager call, as in ";
    /**
     * Closes the descriptor sketch with a placeholder identifier and gives the general cause. It
     * has no final period, so the reason appended after it either continues the sentence with ",
     * and ..." or starts a new one with ". ...".
     */
    private static final String NO_SCOPE = ", <aggregate identifier>). Axon Framework 5 runs no aggregate scope around"
            + " an entity handler, so this call fails without one";

    /**
     * afterTypeValidationOptions relaxes the checks only on the sources produced by the recipe.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // The scope is parsed by a template that knows no classes of the other sources, so uses of them stay unattributed.
        RecipeTestSupport.configure(spec).recipe(new AddAggregateScopeToDeadlineCalls())
                .afterTypeValidationOptions(TypeValidation.none());
    }

    @Test
    void passesTheAggregateScopeInACommandHandler() {
        // rewriteRun compares output and expected text exactly, so imports, spacing and argument
        // order all have to match.
        rewriteRun(java(
                """
                package shop;

                import java.time.Duration;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateIdentifier;
                import org.axonframework.spring.stereotype.Aggregate;

                @Aggregate
                class Order {
                    @AggregateIdentifier
                    private String orderId;

                    @CommandHandler
                    void handle(String command, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }
                """,
                """
                package shop;

                import java.time.Duration;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateIdentifier;
                import org.axonframework.modelling.command.AggregateScopeDescriptor;
                import org.axonframework.spring.stereotype.Aggregate;

                @Aggregate
                class Order {
                    @AggregateIdentifier
                    private String orderId;

                    @CommandHandler
                    void handle(String command, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire", null, new AggregateScopeDescriptor("Order", orderId));
                        deadlineManager.cancelAllWithinScope("expire", new AggregateScopeDescriptor("Order", orderId));
                    }
                }
                """));
    }

    @Test
    void readsTheCommandsTargetIdentifierInCreationHandlers() {
        // The first source only declares the three command types and has no after text, so it must
        // come out unchanged. In the aggregate, @AggregateRoot(type = "Shop") supplies the scope
        // type name instead of the class name. The three-argument schedule already has a payload,
        // command, so only the descriptor is appended. The expected imports fold into
        // org.axonframework.modelling.command.* once AggregateScopeDescriptor joins the four
        // existing imports from that package.
        rewriteRun(java(
                """
                package shop;

                import org.axonframework.modelling.command.TargetAggregateIdentifier;

                record CreateOrder(@TargetAggregateIdentifier String orderId) {
                }

                class CancelOrder {
                    @TargetAggregateIdentifier
                    public String orderId;
                }

                class PlaceOrder {
                    @TargetAggregateIdentifier
                    private String orderId;

                    public String getOrderId() {
                        return orderId;
                    }
                }
                """),
                java(
                """
                package shop;

                import java.time.Duration;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateCreationPolicy;
                import org.axonframework.modelling.command.AggregateIdentifier;
                import org.axonframework.modelling.command.AggregateRoot;
                import org.axonframework.modelling.command.CreationPolicy;

                @AggregateRoot(type = "Shop")
                class Order {
                    @AggregateIdentifier
                    private String orderId;

                    @CommandHandler
                    Order(CreateOrder command, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire", command);
                    }

                    @CommandHandler
                    @CreationPolicy(AggregateCreationPolicy.ALWAYS)
                    void handle(PlaceOrder command, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }

                    @CommandHandler
                    @CreationPolicy(AggregateCreationPolicy.CREATE_IF_MISSING)
                    void handle(CancelOrder command, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }
                """,
                """
                package shop;

                import java.time.Duration;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.*;

                @AggregateRoot(type = "Shop")
                class Order {
                    @AggregateIdentifier
                    private String orderId;

                    @CommandHandler
                    Order(CreateOrder command, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire", command, new AggregateScopeDescriptor("Shop", command.orderId()));
                    }

                    @CommandHandler
                    @CreationPolicy(AggregateCreationPolicy.ALWAYS)
                    void handle(PlaceOrder command, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire", new AggregateScopeDescriptor("Shop", command.getOrderId()));
                    }

                    @CommandHandler
                    @CreationPolicy(AggregateCreationPolicy.CREATE_IF_MISSING)
                    void handle(CancelOrder command, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire", new AggregateScopeDescriptor("Shop", command.orderId));
                    }
                }
                """));
    }

    @Test
    void recognisesConfiguredRootsAndQualifiesAShadowedIdentifier() {
        // Payment itself is unchanged input. Refund.expire is rewritten although it carries no
        // handler annotation. In CardPayment the handler parameter is also named paymentId and is
        // the deadline name passed to the call, so the expected descriptor writes this.paymentId;
        // a bare paymentId would read the parameter.
        rewriteRun(java(
                """
                package shop;

                import org.axonframework.modelling.command.AggregateIdentifier;

                abstract class Payment {
                    @AggregateIdentifier
                    protected String paymentId;
                }
                """),
                java(
                """
                package shop;

                import org.axonframework.config.Configurer;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.EntityId;

                class Refund {
                    @EntityId
                    private String refundId;

                    static void configure(Configurer configurer) {
                        configurer.configureAggregate(Payment.class).configureAggregate(Refund.class);
                    }

                    void expire(DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }
                """,
                """
                package shop;

                import org.axonframework.config.Configurer;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateScopeDescriptor;
                import org.axonframework.modelling.command.EntityId;

                class Refund {
                    @EntityId
                    private String refundId;

                    static void configure(Configurer configurer) {
                        configurer.configureAggregate(Payment.class).configureAggregate(Refund.class);
                    }

                    void expire(DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire", new AggregateScopeDescriptor("Refund", refundId));
                    }
                }
                """),
                java(
                """
                package shop;

                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;

                class CardPayment extends Payment {
                    @CommandHandler
                    void handle(String paymentId, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope(paymentId);
                    }
                }
                """,
                """
                package shop;

                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateScopeDescriptor;

                class CardPayment extends Payment {
                    @CommandHandler
                    void handle(String paymentId, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope(paymentId, new AggregateScopeDescriptor("Payment", this.paymentId));
                    }
                }
                """));
    }

    @Test
    void marksCallsWithoutAReadableIdentifier() {
        rewriteRun(java(
                """
                package shop;

                import java.time.Duration;
                import java.util.List;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateCreationPolicy;
                import org.axonframework.modelling.command.AggregateIdentifier;
                import org.axonframework.modelling.command.AggregateMember;
                import org.axonframework.modelling.command.CreationPolicy;
                import org.axonframework.modelling.command.EntityId;
                import org.axonframework.spring.stereotype.Aggregate;

                @Aggregate
                class Order {
                    @AggregateIdentifier
                    private String orderId;
                    @AggregateMember
                    private List<Line> lines;

                    @CommandHandler
                    Order(String command, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }

                    @CommandHandler
                    @CreationPolicy(AggregateCreationPolicy.CREATE_IF_MISSING)
                    void handle(Integer command, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }

                    static void expire(DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }

                class Line {
                    @EntityId
                    private String lineId;
                    @AggregateMember
                    private Detail detail;

                    void cancel(DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }

                class Detail {
                    void cancel(DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }

                class Draft {
                    @CommandHandler
                    void handle(Short command, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }
                """,
                """
                package shop;

                import java.time.Duration;
                import java.util.List;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateCreationPolicy;
                import org.axonframework.modelling.command.AggregateIdentifier;
                import org.axonframework.modelling.command.AggregateMember;
                import org.axonframework.modelling.command.CreationPolicy;
                import org.axonframework.modelling.command.EntityId;
                import org.axonframework.spring.stereotype.Aggregate;

                @Aggregate
                class Order {
                    @AggregateIdentifier
                    private String orderId;
                    @AggregateMember
                    private List<Line> lines;

                    @CommandHandler
                    Order(String command, DeadlineManager deadlineManager) {
                        %1$snew AggregateScopeDescriptor("Order"%2$s%3$s
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }

                    @CommandHandler
                    @CreationPolicy(AggregateCreationPolicy.CREATE_IF_MISSING)
                    void handle(Integer command, DeadlineManager deadlineManager) {
                        %1$snew AggregateScopeDescriptor("Order"%2$s, and this handler may create the aggregate, so its identifier may not be set yet. Take it from the command.
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }

                    static void expire(DeadlineManager deadlineManager) {
                        %1$snew AggregateScopeDescriptor("Order"%2$s%3$s
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }

                class Line {
                    @EntityId
                    private String lineId;
                    @AggregateMember
                    private Detail detail;

                    void cancel(DeadlineManager deadlineManager) {
                        %1$snew AggregateScopeDescriptor("Order"%2$s%4$s
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }

                class Detail {
                    void cancel(DeadlineManager deadlineManager) {
                        %1$snew AggregateScopeDescriptor("Order"%2$s%4$s
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }

                class Draft {
                    @CommandHandler
                    void handle(Short command, DeadlineManager deadlineManager) {
                        %1$snew AggregateScopeDescriptor("Draft"%2$s, and the recipe found no aggregate identifier or type here.
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }
                """.formatted(TODO, NO_SCOPE,
                        ", and this handler has no aggregate instance to read the identifier from. Take it from the command.",
                        ". Axon Framework 4 used the scope of the aggregate this entity belongs to.")));
    }

    @Test
    void leavesSagasScopedCallsAndOtherClassesAlone() {
        rewriteRun(java(
                """
                import java.time.Duration;
                import org.axonframework.commandhandling.CommandHandler;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.modelling.command.AggregateIdentifier;
                import org.axonframework.modelling.command.AggregateScopeDescriptor;
                import org.axonframework.modelling.saga.SagaEventHandler;

                class OrderSaga {
                    @AggregateIdentifier
                    private String orderId;

                    @SagaEventHandler(associationProperty = "orderId")
                    void on(String event, DeadlineManager deadlineManager) {
                        deadlineManager.schedule(Duration.ofDays(1), "expire");
                    }
                }

                class Order {
                    @AggregateIdentifier
                    private String orderId;

                    @CommandHandler
                    void handle(String command, DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire", new AggregateScopeDescriptor("Order", orderId));
                    }
                }

                class OrderService {
                    void cancel(DeadlineManager deadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire");
                    }
                }
                """));
    }

    @Test
    void marksTheCallOfAKotlinAggregate() {
        rewriteRun(kotlin(
                """
                import org.axonframework.commandhandling.CommandHandler
                import org.axonframework.deadline.DeadlineManager
                import org.axonframework.modelling.command.AggregateIdentifier

                class Order {
                    @AggregateIdentifier
                    private lateinit var orderId: String

                    @CommandHandler
                    fun handle(command: String, deadlineManager: DeadlineManager) {
                        deadlineManager.cancelAllWithinScope("expire")
                    }
                }
                """,
                """
                import org.axonframework.commandhandling.CommandHandler
                import org.axonframework.deadline.DeadlineManager
                import org.axonframework.modelling.command.AggregateIdentifier

                class Order {
                    @AggregateIdentifier
                    private lateinit var orderId: String

                    @CommandHandler
                    fun handle(command: String, deadlineManager: DeadlineManager) {
                        %sAggregateScopeDescriptor("Order"%s. The recipe rewrites Java aggregates only.
                        deadlineManager.cancelAllWithinScope("expire")
                    }
                }
                """.formatted(TODO, NO_SCOPE)));
    }
}
