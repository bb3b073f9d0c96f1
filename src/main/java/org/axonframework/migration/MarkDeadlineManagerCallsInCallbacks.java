package org.axonframework.migration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Leaves a marker on the {@code DeadlineManager} usages in asynchronous callbacks of a Saga.
 * <p>
 * The legacy module binds the {@code DeadlineManager} to the handler, so a call from a callback that runs after the
 * handler returned fails and the deadline is never scheduled or cancelled. This recipe leaves a
 * {@code // TODO(axon4to5):} marker on those Saga statements, keeping the code in place.
 * <p>
 * A statement is marked when it uses the {@code DeadlineManager}:
 * <ul>
 *     <li>in a lambda, method reference or anonymous class passed as an argument of a {@code CompletionStage},
 *     {@code Mono} or {@code Flux} method, or</li>
 *     <li>in an operator argument of a Reactor chain ending in {@code subscribe(..)}.</li>
 * </ul>
 */
public class MarkDeadlineManagerCallsInCallbacks extends Recipe {

    private static final String DEADLINE_MANAGER_FQN = "org.axonframework.deadline.DeadlineManager";
    private static final String DEADLINE_MANAGER_NAME = "DeadlineManager";
    private static final String COMPLETION_STAGE_FQN = "java.util.concurrent.CompletionStage";
    private static final String MONO_FQN = "reactor.core.publisher.Mono";
    private static final String FLUX_FQN = "reactor.core.publisher.Flux";

    // Cursor message telling whether the enclosing class declares a Saga.
    private static final String SAGA_MESSAGE = "axon.markDeadlineManagerCallsInCallbacks.saga";

    private static final StatementTodoMarker.Todo CALLBACK_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): use the DeadlineManager in the handler, not in a callback",
            " TODO(axon4to5): use the DeadlineManager in the handler, not in a callback. The DeadlineManager"
                    + " parameter is bound to the handler: a call from a callback that runs after the handler"
                    + " returned fails, and the deadline is never scheduled or cancelled. Wait for the result in"
                    + " the handler, for example with .orTimeout(..).join() or .block(..), and call the"
                    + " DeadlineManager there.");

    @Override
    public String getDisplayName() {
        return "Mark DeadlineManager calls in Saga callbacks";
    }

    @Override
    public String getDescription() {
        return "Leaves a `// TODO(axon4to5):` marker, keeping the code in place, on Saga statements that use the"
                + " `DeadlineManager` in an asynchronous callback: a lambda, method reference or anonymous class"
                + " passed to a `CompletionStage`, `Mono` or `Flux` method, or an operator argument of a Reactor"
                + " chain ending in `subscribe(..)`. The legacy module binds the `DeadlineManager` to the handler,"
                + " so a call that runs after the handler returned fails and the deadline is lost. Java sources only."
                + " Idempotent.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof J.CompilationUnit;
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDeclaration, ExecutionContext ctx) {
                // The message is stored on this class's cursor. A nested class stores its own
                // value, so the nearest one wins: a non-Saga inner class in a Saga is not marked.
                getCursor().putMessage(SAGA_MESSAGE, SagaClasses.declaresSaga(classDeclaration));
                return super.visitClassDeclaration(classDeclaration, ctx);
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // The children are visited first, so nested blocks, including lambda bodies, are
                // marked before the outer block.
                J.Block visited = super.visitBlock(block, ctx);
                // Only blocks inside a method of a Saga class are marked.
                J.MethodDeclaration method = getCursor().firstEnclosing(J.MethodDeclaration.class);
                // Defaults to false, so a block with no class declaration above it is not treated
                // as part of a Saga.
                if (method == null || !getCursor().getNearestMessage(SAGA_MESSAGE, false)) {
                    return visited;
                }
                // Only the nearest enclosing method's parameters are collected. A DeadlineManager
                // field is found only through its attributed type.
                Set<String> parameters = deadlineManagerParameters(method);
                return StatementTodoMarker.markStatements(visited,
                        invocation -> todoFor(invocation, parameters));
            }
        };
    }

    /**
     * Returns null when the statement gets no marker. Only calls on CompletionStage, Mono or Flux
     * are looked at.
     */
    private static StatementTodoMarker.@Nullable Todo todoFor(J.MethodInvocation invocation, Set<String> parameters) {
        if (!isAsync(invocation)) {
            return null;
        }
        for (Expression argument : invocation.getArguments()) {
            // In a callback argument, both a call on the DeadlineManager and passing it on count
            // (calls is true).
            if (isCallback(argument) && usesDeadlineManager(argument, parameters, true)) {
                return CALLBACK_TODO;
            }
        }
        // The subscribe chain is checked only when no callback argument matched. Its operator
        // arguments are searched with calls false, so only passing the DeadlineManager on as a
        // call or constructor argument counts there.
        return isReactor(invocation) && "subscribe".equals(invocation.getSimpleName())
                && passesDeadlineManagerToOperator(invocation, parameters)
                ? CALLBACK_TODO : null;
    }

    private static boolean passesDeadlineManagerToOperator(J.MethodInvocation subscribe, Set<String> parameters) {
        // Walks from subscribe back through each select. It stops at the first select that is not
        // a method invocation, or at a call with no select. subscribe's own arguments are
        // included.
        for (Expression link = subscribe; link instanceof J.MethodInvocation operator; link = operator.getSelect()) {
            if (isReactor(operator) && operator.getArguments().stream()
                    .anyMatch(argument -> usesDeadlineManager(argument, parameters, false))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCallback(Expression argument) {
        // An anonymous class counts only when it has a body. new Foo(deadlineManager) without a
        // body is not a callback.
        return argument instanceof J.Lambda
                || argument instanceof J.MemberReference
                || (argument instanceof J.NewClass newClass && newClass.getBody() != null);
    }

    private static boolean isAsync(J.MethodInvocation invocation) {
        return isDeclaredOn(invocation, COMPLETION_STAGE_FQN) || isReactor(invocation);
    }

    private static boolean isReactor(J.MethodInvocation invocation) {
        return isDeclaredOn(invocation, MONO_FQN) || isDeclaredOn(invocation, FLUX_FQN);
    }

    private static boolean isDeclaredOn(J.MethodInvocation invocation, String typeFqn) {
        JavaType.Method methodType = invocation.getMethodType();
        if (methodType != null) {
            // Without a method type, the fallback is the select's type. An unqualified call has no
            // select and is never treated as async.
            return TypeUtils.isAssignableTo(typeFqn, methodType.getDeclaringType());
        }
        Expression select = invocation.getSelect();
        return select != null && TypeUtils.isAssignableTo(typeFqn, select.getType());
    }

    private static boolean usesDeadlineManager(Tree tree, Set<String> parameters, boolean calls) {
        // A one-element array lets the anonymous visitor report the result.
        boolean[] found = {false};
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Integer p) {
                // Returning without super stops descent into this invocation once a use is found.
                if ((calls && isDeadlineManagerCall(invocation, parameters)) || passesOn(invocation.getArguments(), parameters)) {
                    found[0] = true;
                    return invocation;
                }
                return super.visitMethodInvocation(invocation, p);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer p) {
                // Passing the DeadlineManager to a constructor counts as a use as well.
                if (passesOn(newClass.getArguments(), parameters)) {
                    found[0] = true;
                    return newClass;
                }
                return super.visitNewClass(newClass, p);
            }

            @Override
            public J.MemberReference visitMemberReference(J.MemberReference reference, Integer p) {
                // A method reference on the DeadlineManager, such as deadlineManager::cancelSchedule, counts as a call.
                if (calls && isDeadlineManager(reference.getContaining(), parameters)) {
                    found[0] = true;
                    return reference;
                }
                return super.visitMemberReference(reference, p);
            }
        }.visit(tree, 0);
        return found[0];
    }

    private static boolean isDeadlineManagerCall(J.MethodInvocation invocation, Set<String> parameters) {
        JavaType.Method methodType = invocation.getMethodType();
        if (methodType != null) {
            return TypeUtils.isAssignableTo(DEADLINE_MANAGER_FQN, methodType.getDeclaringType());
        }
        // Without a method type, only a select that is itself a DeadlineManager reference makes
        // this a DeadlineManager call.
        return invocation.getSelect() != null && isDeadlineManager(invocation.getSelect(), parameters);
    }

    private static boolean passesOn(List<Expression> arguments, Set<String> parameters) {
        return arguments.stream().anyMatch(argument -> isDeadlineManager(argument, parameters));
    }

    /**
     * Whether the expression is an identifier or field access referring to a {@code DeadlineManager}: by its type when
     * attributed, otherwise by the name of a {@code DeadlineManager} parameter of the enclosing method.
     */
    private static boolean isDeadlineManager(Expression expression, Set<String> parameters) {
        // A method call or other expression that yields a DeadlineManager is not recognized.
        if (!(expression instanceof J.Identifier) && !(expression instanceof J.FieldAccess)) {
            return false;
        }
        JavaType type = expression.getType();
        if (type != null && !(type instanceof JavaType.Unknown)) {
            return TypeUtils.isAssignableTo(DEADLINE_MANAGER_FQN, type);
        }
        // The name fallback covers identifiers only. A field access of Unknown type, such as
        // this.deadlineManager, is never matched. A local variable with the same name as a
        // DeadlineManager parameter is matched.
        return expression instanceof J.Identifier identifier
                && parameters.contains(identifier.getSimpleName());
    }

    /**
     * The names of the method's {@code DeadlineManager} parameters: by the attributed type, or, when not attributed,
     * by the simple name of the declared type.
     */
    private static Set<String> deadlineManagerParameters(J.MethodDeclaration method) {
        Set<String> names = new HashSet<>();
        for (Statement parameter : method.getParameters()) {
            if (parameter instanceof J.VariableDeclarations declaration && isDeadlineManagerType(declaration)) {
                declaration.getVariables().forEach(variable -> names.add(variable.getSimpleName()));
            }
        }
        return names;
    }

    private static boolean isDeadlineManagerType(J.VariableDeclarations declaration) {
        TypeTree typeExpression = declaration.getTypeExpression();
        JavaType type = declaration.getType();
        if (type != null && !(type instanceof JavaType.Unknown)) {
            return TypeUtils.isAssignableTo(DEADLINE_MANAGER_FQN, type);
        }
        // Handles Identifier (DeadlineManager) and FieldAccess (a fully qualified name). Any other
        // type form gives null and so never matches.
        String simpleName = typeExpression instanceof J.Identifier identifier
                ? identifier.getSimpleName()
                : typeExpression instanceof J.FieldAccess fieldAccess ? fieldAccess.getSimpleName() : null;
        return DEADLINE_MANAGER_NAME.equals(simpleName);
    }
}
