package org.axonframework.migration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Leaves a marker on the statements that use the deadline and time support of the Axon Framework 4 {@code AggregateTestFixture}.
 * <p>
 * The Axon Framework 5 {@code AxonTestFixture} has no deadline manager and no clock to advance. Two kinds of calls on
 * the aggregate test fixture are marked, each with its own marker:
 * <ul>
 *     <li>the deadline assertions ({@code expectScheduledDeadline*}, {@code expectNoScheduledDeadline*},
 *     {@code expectDeadlinesMet*}, {@code expectTriggeredDeadlines*}) and the clock calls
 *     ({@code givenCurrentTime}, {@code currentTime}, {@code whenTimeElapses}, {@code whenTimeAdvancesTo} and their
 *     variants);</li>
 *     <li>the {@code registerDeadlineDispatchInterceptor(..)} and {@code registerDeadlineHandlerInterceptor(..)}
 *     registrations.</li>
 * </ul>
 * With the {@code axoniqLegacy} option on, the markers explain how to test the deadline as the command that
 * {@code axoniq-legacy} delivers. Saga test fixture calls are not marked.
 */
public class MarkAggregateTestFixtureDeadlineCalls extends Recipe {

    /**
     * Compared exactly with the declaring type's package and with each import's package, so a
     * subpackage of either does not match.
     */
    private static final String AGGREGATE_FIXTURE_PACKAGE = "org.axonframework.test.aggregate";
    private static final String SAGA_FIXTURE_PACKAGE = "org.axonframework.test.saga";

    /**
     * Matched by simple name only, so every overload of a listed method is marked, but only after
     * the call has passed the aggregate-fixture check.
     */
    private static final Set<String> DEADLINE_AND_TIME_CALLS = Set.of(
            "expectScheduledDeadline", "expectScheduledDeadlineMatching", "expectScheduledDeadlineOfType",
            "expectScheduledDeadlineWithName", "expectNoScheduledDeadlines", "expectNoScheduledDeadline",
            "expectNoScheduledDeadlineMatching", "expectNoScheduledDeadlineOfType", "expectNoScheduledDeadlineWithName",
            "expectDeadlinesMet", "expectDeadlinesMetMatching",
            "expectTriggeredDeadlines", "expectTriggeredDeadlinesMatching", "expectTriggeredDeadlinesWithName",
            "expectTriggeredDeadlinesOfType",
            "givenCurrentTime", "andGivenCurrentTime", "currentTime",
            "whenTimeElapses", "whenThenTimeElapses", "andThenTimeElapses",
            "whenTimeAdvancesTo", "whenThenTimeAdvancesTo", "andThenTimeAdvancesTo");

    private static final Set<String> DEADLINE_INTERCEPTOR_CALLS = Set.of(
            "registerDeadlineDispatchInterceptor", "registerDeadlineHandlerInterceptor");

    private static final String DEADLINE_TEST_KEY = "TODO(axon4to5): rewrite this aggregate deadline test";
    private static final String DEADLINE_TEST_PREFIX =
            " TODO(axon4to5): rewrite this aggregate deadline test without the fixture's deadline and time calls."
                    + " AxonTestFixture has no deadline manager and no clock to advance";
    private static final StatementTodoMarker.Todo FREE_DEADLINE_TEST_TODO = new StatementTodoMarker.Todo(
            DEADLINE_TEST_KEY,
            DEADLINE_TEST_PREFIX + ", and Axon Framework 5 has no deadlines; Axoniq Framework keeps them running on"
                    + " axoniq-legacy.");
    private static final StatementTodoMarker.Todo LEGACY_DEADLINE_TEST_TODO = new StatementTodoMarker.Todo(
            DEADLINE_TEST_KEY,
            DEADLINE_TEST_PREFIX + ", and axoniq-legacy-test supports deadlines on SagaTestFixture only. A fired"
                    + " aggregate deadline is now the command its migrated @CommandHandler receives: send it with"
                    + " when().command(new GenericCommandMessage(new MessageType(\"<aggregate type>.<deadline name>\"),"
                    + " <deadline payload, or the deadline name without one>,"
                    + " Metadata.with(AggregateDeadlineEntityIdResolverDefinition.DESCRIPTOR_BASED_ID,"
                    + " <aggregate identifier>))). A @CommandHandler migrated without a command name receives the"
                    + " deadline payload itself: send it with when().command(<deadline payload>, <the same metadata>)."
                    + " Assert the scheduling on a StubDeadlineManager registered as the DeadlineManager component.");

    private static final String DEADLINE_INTERCEPTOR_KEY =
            "TODO(axon4to5): move this deadline interceptor registration off the fixture";
    private static final StatementTodoMarker.Todo FREE_DEADLINE_INTERCEPTOR_TODO = new StatementTodoMarker.Todo(
            DEADLINE_INTERCEPTOR_KEY,
            " TODO(axon4to5): move this deadline interceptor registration off the fixture, or remove it."
                    + " AxonTestFixture has no deadline manager to intercept, and Axon Framework 5 has no deadlines;"
                    + " Axoniq Framework keeps them running on axoniq-legacy.");
    private static final StatementTodoMarker.Todo LEGACY_DEADLINE_INTERCEPTOR_TODO = new StatementTodoMarker.Todo(
            DEADLINE_INTERCEPTOR_KEY,
            " TODO(axon4to5): move this deadline interceptor registration off the fixture."
                    + " AxonTestFixture has no deadline manager to intercept; register the interceptor, in its"
                    + " Axon Framework 5 signature, on the deadline manager the test uses, such as a"
                    + " StubDeadlineManager.");

    /**
     * Stays null when the option is not given; getVisitor treats null the same as false and picks
     * the free texts.
     */
    @Option(displayName = "Deadlines on axoniq-legacy",
            description = "Whether the migrated application keeps its deadlines on Axoniq Framework's axoniq-legacy"
                    + " module, where a fired aggregate deadline arrives as a command. The marker then says how to"
                    + " test the deadline through that command.",
            required = false)
    private final @Nullable Boolean axoniqLegacy;

    /**
     * Jackson builds the recipe through this constructor from the axoniqLegacy property of its
     * configuration.
     */
    @JsonCreator
    public MarkAggregateTestFixtureDeadlineCalls(
            @JsonProperty("axoniqLegacy") @Nullable Boolean axoniqLegacy
    ) {
        this.axoniqLegacy = axoniqLegacy;
    }

    public @Nullable Boolean getAxoniqLegacy() {
        return axoniqLegacy;
    }

    @Override
    public String getDisplayName() {
        return "Mark deadline and time calls on the aggregate test fixture";
    }

    @Override
    public String getDescription() {
        return "Leaves a `// TODO(axon4to5):` marker, keeping the code in place, on statements that use the deadline"
                + " and time support of the Axon Framework 4 `AggregateTestFixture`: the `expectScheduledDeadline*`,"
                + " `expectNoScheduledDeadline*`, `expectDeadlinesMet*` and `expectTriggeredDeadlines*` assertions,"
                + " the clock calls (`givenCurrentTime`, `whenTimeElapses`, `whenTimeAdvancesTo` and their variants),"
                + " and the deadline interceptor registrations. The Axon Framework 5 `AxonTestFixture` has no"
                + " deadline manager and no clock. With `axoniqLegacy`, the marker says how to"
                + " test the deadline as the command `axoniq-legacy` delivers it as. Java sources only. Idempotent.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Boolean.TRUE.equals avoids unboxing a null option: null or FALSE gives false, and only
        // TRUE gives true.
        boolean legacy = Boolean.TRUE.equals(axoniqLegacy);
        StatementTodoMarker.Todo deadlineTestTodo = legacy ? LEGACY_DEADLINE_TEST_TODO : FREE_DEADLINE_TEST_TODO;
        StatementTodoMarker.Todo interceptorTodo =
                legacy ? LEGACY_DEADLINE_INTERCEPTOR_TODO : FREE_DEADLINE_INTERCEPTOR_TODO;
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Only Java compilation units are visited; any other kind of source file is left
                // unchanged.
                return sourceFile instanceof J.CompilationUnit;
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // Fetched for each block so the import check can read the file's imports; every
                // block visited here lies inside the accepted compilation unit.
                J.CompilationUnit unit = getCursor().firstEnclosingOrThrow(J.CompilationUnit.class);
                // The children are visited first through super.visitBlock, so inner blocks are
                // marked before this block's own statements are checked.
                return StatementTodoMarker.markStatements(super.visitBlock(block, ctx), invocation -> {
                    // The fixture check runs before any name lookup, so a listed name on any other
                    // receiver, such as a saga fixture, returns null.
                    if (!isAggregateFixtureCall(invocation, unit)) {
                        return null;
                    }
                    String name = invocation.getSimpleName();
                    if (DEADLINE_AND_TIME_CALLS.contains(name)) {
                        return deadlineTestTodo;
                    }
                    // For example, registerDeadlineHandlerInterceptor on an aggregate fixture gets
                    // interceptorTodo; any name in neither set returns null and the statement
                    // stays unmarked.
                    return DEADLINE_INTERCEPTOR_CALLS.contains(name) ? interceptorTodo : null;
                });
            }
        };
    }

    /**
     * A call is on the aggregate test fixture when its method is declared in the aggregate fixture package, or, for a
     * call whose declaring type did not resolve, when the file imports from the aggregate fixture package and not from
     * the saga fixture package.
     */
    private static boolean isAggregateFixtureCall(J.MethodInvocation invocation, J.CompilationUnit unit) {
        // A null method type or an Unknown declaring type means attribution failed, so the import
        // check below is used instead.
        JavaType.Method methodType = invocation.getMethodType();
        // With a resolved type only the package decides; for example, a saga fixture method
        // resolves to the saga package and returns false, whatever the imports are.
        if (methodType != null && !(methodType.getDeclaringType() instanceof JavaType.Unknown)) {
            return AGGREGATE_FIXTURE_PACKAGE.equals(methodType.getDeclaringType().getPackageName());
        }
        // Without type information, a file that imports only from the aggregate package gives
        // true; a file that also imports from the saga package gives false, so its unresolved
        // calls are all left unmarked.
        return importsFrom(unit, AGGREGATE_FIXTURE_PACKAGE) && !importsFrom(unit, SAGA_FIXTURE_PACKAGE);
    }

    private static boolean importsFrom(J.CompilationUnit unit, String packageName) {
        // Each import's package is compared by exact equality, and one match is enough; with no
        // imports the result is false.
        return unit.getImports().stream().anyMatch(anImport -> packageName.equals(anImport.getPackageName()));
    }
}
