package org.axonframework.migration;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Marks the {@code SagaTestFixture} usage that the {@code axoniq-legacy-test} fixture no longer supports, keeping the
 * code in place. The {@code StatementTodoMarker} puts a {@code // TODO(axon4to5):} marker on each such statement:
 * <ul>
 *   <li>{@code fixture.withTransienceCheckDisabled()}: a deprecated-for-removal no-op in {@code axoniq-legacy-test},
 *   as Sagas get no field injection and there is no transience check to disable.</li>
 *   <li>{@code fixture.registerCommandGateway(..)}: {@code axoniq-legacy-test} does not have it. Axon Framework 5
 *   cannot build a custom gateway interface; a Saga takes a {@code CommandDispatcher} or {@code CommandGateway}
 *   handler parameter instead.</li>
 *   <li>{@code fixture.registerListenerInvocationErrorHandler(..)}: not available either. A Saga handles its own
 *   failures in an {@code @ExceptionHandler} method instead.</li>
 *   <li>The scheduled event assertions, {@code expectScheduledEvent}, {@code expectScheduledEventOfType},
 *   {@code expectScheduledEventMatching}, {@code expectNoScheduledEvent}, {@code expectNoScheduledEventOfType},
 *   {@code expectNoScheduledEventMatching}, and {@code expectNoScheduledEvents()}: the event scheduler has not been
 *   ported, so they throw {@code UnsupportedOperationException}.</li>
 *   <li>A variable declared as a {@code FixtureConfiguration} instead of a {@code SagaTestFixture}: the ported fixture
 *   runs a started configuration, and {@code FixtureConfiguration} has no {@code stop()}.</li>
 *   <li>{@code fixture.andThenAPublished(.., meta)} and its aliases passing metadata declared as a {@code Map} whose
 *   values are not {@code String}, such as a {@code Map<String, Object>}: the ported fixture takes Axon Framework 5
 *   metadata, whose values are {@code String}s, where Axon Framework 4 took any {@code Map<String, ?>}.</li>
 * </ul>
 * <p>
 * Java sources only.
 */
public class MarkUnsupportedSagaTestFixtureCalls extends Recipe {

    private static final String SAGA_FIXTURE_PACKAGE = "org.axonframework.test.saga";
    private static final String SAGA_FIXTURE_CONFIGURATION_FQN =
            "org.axonframework.test.saga.FixtureConfiguration";

    /**
     * Includes the execution result types, so assertions declared there are matched as well as
     * calls declared on the fixture.
     */
    private static final Set<String> SAGA_FIXTURE_TYPES = Set.of(
            SAGA_FIXTURE_CONFIGURATION_FQN,
            "org.axonframework.test.saga.SagaTestFixture",
            "org.axonframework.test.saga.FixtureExecutionResult",
            "org.axonframework.test.saga.FixtureExecutionResultImpl"
    );

    /**
     * The scheduled event assertions that the ported fixture does not support.
     */
    private static final Set<String> SCHEDULED_EVENT_ASSERTIONS = Set.of(
            "expectScheduledEvent",
            "expectScheduledEventOfType",
            "expectScheduledEventMatching",
            "expectNoScheduledEvent",
            "expectNoScheduledEventOfType",
            "expectNoScheduledEventMatching",
            "expectNoScheduledEvents"
    );

    /**
     * The fixture calls that take metadata as their second argument, where the ported fixture requires a
     * {@code Map} with {@code String} values.
     */
    private static final Set<String> METADATA_PUBLICATIONS = Set.of(
            "givenAPublished",
            "andThenAPublished",
            "whenPublishingA",
            "publishes"
    );

    private static final String MAP_FQN = "java.util.Map";
    private static final String STRING_FQN = "java.lang.String";

    private static final StatementTodoMarker.Todo TRANSIENCE_CHECK_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): delete this withTransienceCheckDisabled() call",
            " TODO(axon4to5): delete this withTransienceCheckDisabled() call. It is a deprecated-for-removal no-op in "
                    + "axoniq-legacy-test: Sagas get no field injection, so there is no transience check to disable."
    );

    private static final StatementTodoMarker.Todo SCHEDULED_EVENT_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): remove or replace this scheduled event assertion",
            " TODO(axon4to5): remove or replace this scheduled event assertion. axoniq-legacy-test does not port the "
                    + "event scheduler, so expectScheduledEvent*, expectNoScheduledEvent* and expectNoScheduledEvents() "
                    + "throw UnsupportedOperationException."
    );

    private static final StatementTodoMarker.Todo COMMAND_GATEWAY_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): replace registerCommandGateway(..)",
            " TODO(axon4to5): replace registerCommandGateway(..), which axoniq-legacy-test does not have. Axon "
                    + "Framework 5 cannot build a custom gateway interface; let the Saga take a CommandDispatcher or "
                    + "CommandGateway handler parameter, and answer its commands with setCallbackBehavior(..) or a "
                    + "command handler registered through customize(..)."
    );

    private static final StatementTodoMarker.Todo ERROR_HANDLER_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): replace registerListenerInvocationErrorHandler(..)",
            " TODO(axon4to5): replace registerListenerInvocationErrorHandler(..), which axoniq-legacy-test does not "
                    + "have. Axon Framework 5 has no ListenerInvocationErrorHandler; a Saga handles its own failures "
                    + "in an @ExceptionHandler method."
    );

    private static final StatementTodoMarker.Todo FIXTURE_CONFIGURATION_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): declare this fixture as SagaTestFixture",
            " TODO(axon4to5): declare this fixture as SagaTestFixture and call stop() on it in an @AfterEach method. "
                    + "The ported fixture runs a started configuration, and FixtureConfiguration has no stop()."
    );

    private static final StatementTodoMarker.Todo METADATA_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): pass this metadata as a Map<String, String>",
            " TODO(axon4to5): pass this metadata as a Map<String, String>. The axoniq-legacy-test fixture takes Axon "
                    + "Framework 5 metadata, whose values are Strings, where Axon Framework 4 took any Map<String, "
                    + "?>."
    );

    @Override
    public String getDisplayName() {
        return "Mark unsupported SagaTestFixture calls";
    }

    @Override
    public String getDescription() {
        return "Leaves a `// TODO(axon4to5):` marker, keeping the code in place, on `SagaTestFixture` usage the "
                + "`axoniq-legacy-test` fixture no longer supports: the no-op `withTransienceCheckDisabled()`, the "
                + "scheduled event assertions that throw `UnsupportedOperationException`, the removed "
                + "`registerCommandGateway(..)` and `registerListenerInvocationErrorHandler(..)`, variables declared "
                + "as the Saga `FixtureConfiguration`, which cannot be stopped, and event publications passing "
                + "metadata declared as a map with non-String values, such as a `Map<String, Object>`, where the "
                + "ported fixture takes a `Map<String, String>`. Java sources only. Idempotent.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Only J.CompilationUnit is accepted, so the recipe runs on Java sources only.
                return sourceFile instanceof J.CompilationUnit;
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // Children are visited first, so statements in nested blocks such as lambdas are
                // marked before this block. A declaration is marked only when its declared type is
                // exactly FixtureConfiguration, whatever its initializer. A variable declared as
                // SagaTestFixture is left as is.
                J.Block visited = StatementTodoMarker.markStatements(
                        super.visitBlock(block, ctx),
                        MarkUnsupportedSagaTestFixtureCalls::todoFor
                );
                // Also mark variables declared as the Saga FixtureConfiguration.
                return visited.withStatements(ListUtils.map(visited.getStatements(), statement ->
                        statement instanceof J.VariableDeclarations declarations
                                && TypeUtils.isOfClassType(declarations.getType(), SAGA_FIXTURE_CONFIGURATION_FQN)
                                ? StatementTodoMarker.mark(declarations, FIXTURE_CONFIGURATION_TODO)
                                : statement
                ));
            }
        };
    }

    private static StatementTodoMarker.@Nullable Todo todoFor(J.MethodInvocation invocation) {
        JavaType.Method methodType = invocation.getMethodType();
        // Without type attribution the declaring type is unknown, so nothing is marked rather than
        // matching by name alone.
        if (methodType == null) {
            return null;
        }
        // Metadata publications match on any type in the Saga fixture package.
        String name = invocation.getSimpleName();
        // Metadata publications are tested before the declaring-type filter below. Only exactly
        // two arguments qualify, with the metadata second, so a one-argument publication is never
        // marked.
        if (METADATA_PUBLICATIONS.contains(name) && SAGA_FIXTURE_PACKAGE.equals(methodType.getDeclaringType().getPackageName())
                && invocation.getArguments().size() == 2
                && declaresNonStringMapValues(invocation.getArguments().get(1))) {
            return METADATA_TODO;
        }
        // From here on only the listed fixture types match, so methods with the same names on
        // other classes stay unmarked.
        if (!SAGA_FIXTURE_TYPES.contains(methodType.getDeclaringType().getFullyQualifiedName())) {
            return null;
        }
        // Matched by simple name, so every overload of each assertion is marked.
        if (SCHEDULED_EVENT_ASSERTIONS.contains(name)) {
            return SCHEDULED_EVENT_TODO;
        }
        // Any other fixture call returns null and stays unmarked.
        return switch (name) {
            case "withTransienceCheckDisabled" -> TRANSIENCE_CHECK_TODO;
            case "registerCommandGateway" -> COMMAND_GATEWAY_TODO;
            case "registerListenerInvocationErrorHandler" -> ERROR_HANDLER_TODO;
            default -> null;
        };
    }

    /**
     * Whether the metadata argument is a variable or field declared as a map whose values are not {@code String}s.
     */
    private static boolean declaresNonStringMapValues(Expression argument) {
        // Only a bare name or a field access resolves to a declared variable. A method call,
        // constructor or literal yields null and is never marked.
        JavaType.Variable variable = argument instanceof J.Identifier identifier ? identifier.getFieldType()
                : argument instanceof J.FieldAccess fieldAccess ? fieldAccess.getName().getFieldType()
                : null;
        // Only a declared parameterized type counts. A raw Map, or a Map subtype with other than
        // two type parameters, returns false, since index 1 might not be the value type.
        if (variable == null || !(variable.getType() instanceof JavaType.Parameterized declared)
                || !TypeUtils.isAssignableTo(MAP_FQN, declared) || declared.getTypeParameters().size() != 2) {
            return false;
        }
        JavaType valueType = declared.getTypeParameters().get(1);
        // An unresolved value type gives no marker, so a map whose attribution failed is left
        // alone. A Map<String, Object> has value type Object and is marked; a Map<String, String>
        // is not.
        return !(valueType instanceof JavaType.Unknown) && !TypeUtils.isOfClassType(valueType, STRING_FQN);
    }
}
