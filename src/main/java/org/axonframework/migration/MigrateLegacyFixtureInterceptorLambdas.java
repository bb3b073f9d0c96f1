package org.axonframework.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.marker.Markers;

/**
 * Migrates the interceptor lambdas registered on the Axon Framework 4 saga test fixtures to the Axon Framework 5
 * interceptor shape: {@code SagaTestFixture.registerDeadlineDispatchInterceptor},
 * {@code SagaTestFixture.registerDeadlineHandlerInterceptor}, {@code SagaTestFixture.registerEventHandlerInterceptor}
 * and {@code StubDeadlineManager.registerDispatchInterceptor}, {@code StubDeadlineManager.registerHandlerInterceptor}.
 *
 * <p>This recipe rewrites:
 * <ul>
 *     <li>a dispatch interceptor written as {@code messages -> (i, m) -> expression} becomes
 *     {@code (message, context, chain) -> chain.proceed(expression.., context)},</li>
 *     <li>a handler interceptor written as {@code (unitOfWork, chain) -> chain.proceed()} preceded by statements that
 *     only read {@code unitOfWork.getMessage()} becomes {@code (message, context, chain) -> chain.proceed(message,
 *     context)}, and</li>
 *     <li>a handler interceptor that transforms the message on the unit of work,
 *     {@code (unitOfWork, chain) -> { unitOfWork.transformMessage(m -> expression); return chain.proceed(); }},
 *     becomes {@code (message, context, chain) -> chain.proceed(expression.., context)}.</li>
 * </ul>
 *
 * <p>Any other interceptor written in place is left as it is, and the statement that registers it gets a
 * {@code // TODO(axon4to5): rewrite ...} comment stating what to do.
 */
public class MigrateLegacyFixtureInterceptorLambdas extends Recipe {

    /**
     * Compared by exact string equality against the declaring type of the invoked method. The
     * interface counts as a saga fixture so that calls made through a FixtureConfiguration
     * variable also match.
     */
    private static final String SAGA_FIXTURE_CONFIGURATION_FQN = "org.axonframework.test.saga.FixtureConfiguration";
    private static final String SAGA_TEST_FIXTURE_FQN = "org.axonframework.test.saga.SagaTestFixture";
    private static final String STUB_DEADLINE_MANAGER_FQN = "org.axonframework.test.deadline.StubDeadlineManager";

    private enum Role {
        DISPATCH,
        HANDLER
    }

    /**
     * Keyed by simple method name and consulted only after the declaring type matched a saga
     * fixture type, or through the name-only fallback.
     */
    private static final Map<String, Role> SAGA_FIXTURE_METHODS = Map.of(
            "registerDeadlineDispatchInterceptor", Role.DISPATCH,
            "registerDeadlineHandlerInterceptor", Role.HANDLER,
            "registerEventHandlerInterceptor", Role.HANDLER
    );
    /**
     * Only reached with a resolved StubDeadlineManager declaring type; these names are not in the
     * fallback set, so an unresolved call to them gets no role.
     */
    private static final Map<String, Role> STUB_DEADLINE_MANAGER_METHODS = Map.of(
            "registerDispatchInterceptor", Role.DISPATCH,
            "registerHandlerInterceptor", Role.HANDLER
    );

    /**
     * The saga fixture methods that are matched by name alone when the declaring type of a call does not resolve.
     */
    private static final Set<String> UNRESOLVED_FALLBACK_METHODS = Set.of(
            "registerDeadlineDispatchInterceptor",
            "registerDeadlineHandlerInterceptor"
    );

    private static final StatementTodoMarker.Todo DISPATCH_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): rewrite this dispatch interceptor",
            " TODO(axon4to5): rewrite this dispatch interceptor as (message, context, chain) -> chain.proceed(message, context)."
                    + " Axon Framework 5 interceptors receive one message and hand it on through the chain, instead of"
                    + " returning a function over a message batch."
    );

    private static final StatementTodoMarker.Todo HANDLER_TODO = new StatementTodoMarker.Todo(
            "TODO(axon4to5): rewrite this handler interceptor",
            " TODO(axon4to5): rewrite this handler interceptor as (message, context, chain) -> chain.proceed(message, context)."
                    + " Axon Framework 5 has no unit of work to transform the message on; pass the changed message to"
                    + " chain.proceed(..) instead."
    );

    @Override
    public String getDisplayName() {
        return "Migrate interceptor lambdas on the legacy test fixtures";
    }

    @Override
    public String getDescription() {
        return "Rewrites Axon Framework 4 interceptor lambdas registered on `SagaTestFixture` "
                + "(`registerDeadlineDispatchInterceptor`, `registerDeadlineHandlerInterceptor`, "
                + "`registerEventHandlerInterceptor`) and on `StubDeadlineManager` (`registerDispatchInterceptor`, "
                + "`registerHandlerInterceptor`) to the Axon Framework 5 `(message, context, chain) -> chain.proceed(message, "
                + "context)` shape. Covers `messages -> (i, m) -> expression`, also with a block body ending in "
                + "`return expression`, `(unitOfWork, chain) -> chain.proceed()`, also after statements that only read "
                + "`unitOfWork.getMessage()`, and a `unitOfWork.transformMessage(..)` followed by `chain.proceed()`. "
                + "Leaves a `// TODO(axon4to5):` marker on any other interceptor written in place. Java sources only. "
                + "Idempotent.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // One visitor does both jobs, rewriting calls and then marking the statements that still
        // need manual work.
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof J.CompilationUnit;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, ExecutionContext ctx) {
                // Children are visited first, so a fixture call nested inside the lambda body is
                // already rewritten when this call inspects its own argument.
                J.MethodInvocation visited = super.visitMethodInvocation(invocation, ctx);
                Role role = roleOf(visited);
                if (role == null
                        || visited.getArguments().size() != 1
                        || !(visited.getArguments().getFirst() instanceof J.Lambda lambda)) {
                    return visited;
                }
                // The names are collected while the cursor still points at this call. A generated
                // parameter must not redeclare a local or an enclosing lambda parameter, which
                // Java rejects.
                Set<String> namesInScope = namesInScope(getCursor());
                J.Lambda rewritten = role == Role.DISPATCH
                        ? rewriteDispatch(lambda, namesInScope)
                        : rewriteHandler(lambda, namesInScope);
                // A null result keeps the visited call as it is; otherwise the lone argument is
                // swapped for the new lambda.
                return rewritten == null ? visited : visited.withArguments(List.of(rewritten));
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                return StatementTodoMarker.markStatements(
                        super.visitBlock(block, ctx), MigrateLegacyFixtureInterceptorLambdas::todoFor);
            }
        };
    }

    /**
     * The interceptor role of a call: from the registering method name and its declaring type, or from the name alone
     * when the declaring type does not resolve, limited to the deadline interceptor methods of the saga fixture.
     */
    private static @Nullable Role roleOf(J.MethodInvocation invocation) {
        String name = invocation.getSimpleName();
        JavaType.Method methodType = invocation.getMethodType();
        // A missing method type or an Unknown declaring type sends the call down the name-only
        // path. There registerEventHandlerInterceptor yields null, so an unresolved call to it is
        // neither rewritten nor marked.
        if (methodType == null || methodType.getDeclaringType() instanceof JavaType.Unknown) {
            return UNRESOLVED_FALLBACK_METHODS.contains(name) ? SAGA_FIXTURE_METHODS.get(name) : null;
        }
        String declaringType = methodType.getDeclaringType().getFullyQualifiedName();
        // A resolved declaring type must equal one of the known names exactly; no supertype walk
        // is done.
        if (SAGA_FIXTURE_CONFIGURATION_FQN.equals(declaringType) || SAGA_TEST_FIXTURE_FQN.equals(declaringType)) {
            return SAGA_FIXTURE_METHODS.get(name);
        }
        if (STUB_DEADLINE_MANAGER_FQN.equals(declaringType)) {
            return STUB_DEADLINE_MANAGER_METHODS.get(name);
        }
        return null;
    }

    /**
     * The work to note on the statement registering an interceptor written in place that was not rewritten: a lambda
     * without three parameters, a method reference, or an anonymous class. The fixture role decides the instructions.
     */
    private static StatementTodoMarker.@Nullable Todo todoFor(J.MethodInvocation invocation) {
        Role role = roleOf(invocation);
        if (role == null || invocation.getArguments().size() != 1) {
            return null;
        }
        Expression argument = invocation.getArguments().getFirst();
        boolean writtenInPlace = argument instanceof J.Lambda lambda
                        && lambda.getParameters().getParameters().size() != 3
                || argument instanceof J.MemberReference
                || argument instanceof J.NewClass newClass && newClass.getBody() != null;
        if (!writtenInPlace) {
            return null;
        }
        return role == Role.DISPATCH ? DISPATCH_TODO : HANDLER_TODO;
    }

    private static J.@Nullable Lambda rewriteDispatch(J.Lambda outer, Set<String> namesInScope) {
        // Expects messages -> (i, m) -> body: one outer parameter, and an outer body that is
        // itself a lambda.
        List<String> outerParameters = parameterNames(outer);
        if (outerParameters.size() != 1
                || !(outer.getBody() instanceof J.Lambda inner)) {
            return null;
        }
        List<String> innerParameters = parameterNames(inner);
        // The inner body may use neither the batch parameter nor the index, because neither exists
        // in the new signature; only the message parameter survives, renamed later.
        if (innerParameters.size() != 2
                || referencedNames(inner.getBody()).contains(outerParameters.getFirst())
                || referencedNames(inner.getBody()).contains(innerParameters.getFirst())) {
            return null;
        }
        String messageParameter = innerParameters.get(1);
        // First shape, an expression body or a block holding only return expr. Example: messages
        // -> (i, m) -> f(m) becomes (message, context, chain) -> chain.proceed(f(message),
        // context).
        Expression expression = returnedExpression(inner.getBody());
        if (expression != null) {
            return interceptorLambda(outer, null, expression, messageParameter, null, namesInScope);
        }
        // Second shape, statements followed by one final return. The statements move into the new
        // body and the returned value is passed on to chain.proceed.
        if (inner.getBody() instanceof J.Block block && endsWithOnlyReturn(block)) {
            List<Statement> statements = block.getStatements();
            Expression returned = ((J.Return) statements.getLast()).getExpression();
            // A bare return without a value supplies no message, so the call is left as it is.
            return returned == null
                    ? null
                    : interceptorLambda(
                    outer, block.withStatements(statements.subList(0, statements.size() - 1)),
                    returned, messageParameter, null, namesInScope
            );
        }
        return null;
    }

    private static J.@Nullable Lambda rewriteHandler(J.Lambda lambda, Set<String> namesInScope) {
        // Handler lambdas must take exactly two parameters, read by position as unit of work and
        // chain.
        List<String> parameters = parameterNames(lambda);
        if (parameters.size() != 2) {
            return null;
        }
        String unitOfWork = parameters.get(0);
        String chain = parameters.get(1);
        // (unitOfWork, chain) -> chain.proceed()
        if (isProceed(returnedExpression(lambda.getBody()), chain)) {
            // Nothing but the proceed call is used, so all optional arguments are null and the
            // body becomes chain.proceed(message, context).
            return interceptorLambda(lambda, null, null, null, null, namesInScope);
        }
        // (unitOfWork, chain) -> { <statements reading unitOfWork.getMessage()>; return chain.proceed(); }
        J.Lambda readingMessage = rewriteHandlerReadingMessage(lambda, unitOfWork, chain, namesInScope);
        // Tried before the transform shape. A block whose only leading statement is
        // unitOfWork.transformMessage(..) fails here, because that use of the unit of work is not
        // a getMessage() read, and so reaches the next check.
        if (readingMessage != null) {
            return readingMessage;
        }
        // (unitOfWork, chain) -> { unitOfWork.transformMessage(m -> expression); return chain.proceed(); }
        if (!(lambda.getBody() instanceof J.Block block)
                || block.getStatements().size() != 2
                || !(block.getStatements().get(0) instanceof J.MethodInvocation transform)
                || !(block.getStatements().get(1) instanceof J.Return returned)
                || !isProceed(returned.getExpression(), chain)
                || !"transformMessage".equals(transform.getSimpleName())
                || !isIdentifier(transform.getSelect(), unitOfWork)
                || transform.getArguments().size() != 1
                || !(transform.getArguments().getFirst() instanceof J.Lambda transformer)) {
            return null;
        }
        // The transformer needs one parameter and a body that is, or only returns, an expression;
        // that parameter becomes the renamed message.
        List<String> transformerParameters = parameterNames(transformer);
        Expression expression = returnedExpression(transformer.getBody());
        if (transformerParameters.size() != 1 || expression == null) {
            return null;
        }
        // The expression leaves the transformer for a body where the unit of work no longer exists
        // and the chain parameter is replaced, so a reference to either aborts. Example: (uow,
        // chain) -> { uow.transformMessage(m -> f(m)); return chain.proceed(); } becomes (message,
        // context, chain) -> chain.proceed(f(message), context).
        Set<String> references = referencedNames(expression);
        if (references.contains(unitOfWork) || references.contains(chain)) {
            return null;
        }
        return interceptorLambda(lambda, null, expression, transformerParameters.getFirst(), null, namesInScope);
    }

    /**
     * Matches {@code (unitOfWork, chain) -> { <statements that read only unitOfWork.getMessage()>; return
     * chain.proceed(); }}: each read of the message from the unit of work becomes a direct read of the new message
     * parameter, so the statements otherwise survive verbatim. Returns {@code null} when the statements use the chain
     * or use the unit of work for anything else.
     */
    private static J.@Nullable Lambda rewriteHandlerReadingMessage(
            J.Lambda lambda, String unitOfWork, String chain, Set<String> namesInScope
    ) {
        // At least one leading statement is required; a lone return chain.proceed() was already
        // handled by the first handler shape.
        if (!(lambda.getBody() instanceof J.Block block)
                || block.getStatements().size() < 2
                || !endsWithOnlyReturn(block)
                || !isProceed(((J.Return) block.getStatements().getLast()).getExpression(), chain)) {
            return null;
        }
        // The leading statements are the block without its final return, and they keep the block's
        // own formatting.
        J.Block leading = block.withStatements(block.getStatements().subList(0, block.getStatements().size() - 1));
        Set<String> references = referencedNames(leading);
        // Any use of the chain before the final proceed, such as an earlier proceed call, rules
        // this shape out.
        if (references.contains(chain)) {
            return null;
        }
        // Counts getMessage() reads on the unit of work; a matched call is not descended into,
        // which does not change the reference count below.
        int[] messageReads = {0};
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Integer p) {
                if (isMessageRead(invocation, unitOfWork)) {
                    messageReads[0]++;
                    return invocation;
                }
                return super.visitMethodInvocation(invocation, p);
            }
        }.visit(leading, 0);
        // Each message read holds exactly one reference to the unit of work, so equal counts mean
        // there is no other use. Example: two reads plus passing uow to some method give 3
        // references against 2 reads, and the rewrite is abandoned.
        if (countReferences(leading, unitOfWork) != messageReads[0]) {
            return null;
        }
        // The unit of work is passed as the alias so each read becomes the new message parameter;
        // with no expression, chain.proceed receives the message itself.
        return interceptorLambda(lambda, leading, null, null, unitOfWork, namesInScope);
    }

    private static boolean isMessageRead(J.MethodInvocation invocation, String unitOfWork) {
        // Matches only the no-argument form called on the bare unit-of-work identifier; in this
        // tree model an empty argument list holds J.Empty, so allMatch accepts exactly
        // getMessage().
        return "getMessage".equals(invocation.getSimpleName())
                && isIdentifier(invocation.getSelect(), unitOfWork)
                && invocation.getArguments().stream().allMatch(J.Empty.class::isInstance);
    }

    /** Whether the block ends in a return and has a single return anywhere in its own code. */
    private static boolean endsWithOnlyReturn(J.Block block) {
        if (block.getStatements().isEmpty() || !(block.getStatements().getLast() instanceof J.Return)) {
            return false;
        }
        // Counting stops at nested lambdas, anonymous classes and local classes, whose returns
        // leave only their own bodies.
        int[] returns = {0};
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Return visitReturn(J.Return returned, Integer p) {
                returns[0]++;
                return super.visitReturn(returned, p);
            }

            @Override
            public J.Lambda visitLambda(J.Lambda nested, Integer p) {
                return nested;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer p) {
                return newClass;
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDeclaration, Integer p) {
                return classDeclaration;
            }
        }.visit(block, 0);
        // Exactly one means no earlier return exists, so every completing path reaches the final
        // return that is turned into chain.proceed.
        return returns[0] == 1;
    }

    private static int countReferences(J tree, String name) {
        int[] count = {0};
        // Counts identifiers with the name except those in method-name or field-access-name
        // position, using the same test as rename and referencedNames.
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                if (name.equals(identifier.getSimpleName()) && isVariableReference(getCursor())) {
                    count[0]++;
                }
                return identifier;
            }
        }.visit(tree, 0);
        return count[0];
    }

    private static boolean isProceed(@Nullable Expression expression, String chain) {
        // True only for proceed() with no arguments on the bare chain identifier; a null
        // expression fails the instanceof check.
        return expression instanceof J.MethodInvocation invocation
                && "proceed".equals(invocation.getSimpleName())
                && isIdentifier(invocation.getSelect(), chain)
                && invocation.getArguments().stream().allMatch(J.Empty.class::isInstance);
    }

    private static boolean isIdentifier(@Nullable Expression expression, String name) {
        return expression instanceof J.Identifier identifier && name.equals(identifier.getSimpleName());
    }

    private static @Nullable Expression returnedExpression(J body) {
        // An expression body is returned as is.
        if (body instanceof Expression expression) {
            return expression;
        }
        // A block qualifies only when its single statement is a return; the value may be null for
        // a bare return, which later checks reject.
        if (body instanceof J.Block block
                && block.getStatements().size() == 1
                && block.getStatements().getFirst() instanceof J.Return returned) {
            return returned.getExpression();
        }
        return null;
    }

    /**
     * Builds {@code (message, context, chain) -> <chain.proceed(..)>}, optionally preceded by the leading statements
     * that used to live in the interceptor body. At most one of {@code expression} and {@code leading} is given. When
     * {@code unitOfWorkAlias} is given, every read of {@code unitOfWorkAlias.getMessage()} inside the leading
     * statements is replaced by the new message parameter.
     *
     * <p>The new parameters reuse the first original parameter declaration, stripped of annotations, modifiers and
     * type.
     */
    private static J.Lambda interceptorLambda(
            J.Lambda original,
            J.@Nullable Block leading,
            @Nullable Expression expression,
            @Nullable String messageParameter,
            @Nullable String unitOfWorkAlias,
            Set<String> namesInScope
    ) {
        // Starts from the scope names and adds every name the moved code references, so a
        // generated parameter never captures a variable or field that code still uses.
        Set<String> taken = new HashSet<>(namesInScope);
        if (expression != null) {
            taken.addAll(referencedNames(expression));
        }
        if (leading != null) {
            taken.addAll(referencedNames(leading));
        }
        // the reused parameter names disappear with the original parameter declarations
        taken.remove(messageParameter);
        // The alias may be null; HashSet.remove then simply finds nothing.
        taken.remove(unitOfWorkAlias);

        // Names are claimed in the order message, context, chain, each added before the next is
        // chosen. Example: with message and context both taken, the result is message1, context1,
        // chain.
        String message = available("message", taken);
        taken.add(message);
        String context = available("context", taken);
        taken.add(context);
        String chain = available("chain", taken);

        // the original message parameter inside the expression is renamed to the new message parameter
        Expression passed = expression == null
                ? identifier(message, Space.EMPTY)
                : rename(expression, messageParameter, message).withPrefix(Space.EMPTY);
        // Builds chain.proceed(passed, context) without type attribution; the context argument
        // gets one space after the comma.
        J.MethodInvocation proceed = new J.MethodInvocation(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                JRightPadded.build(identifier(chain, Space.EMPTY)),
                null,
                identifier("proceed", Space.EMPTY),
                JContainer.build(Space.EMPTY, List.of(
                        JRightPadded.build(passed),
                        JRightPadded.build(identifier(context, Space.SINGLE_SPACE))
                ), Markers.EMPTY),
                null
        );
        // The first original parameter only lends its formatting, which is reused for all three
        // new parameters.
        J.VariableDeclarations template =
                (J.VariableDeclarations) original.getParameters().getParameters().getFirst();
        List<JRightPadded<J>> parameters = new ArrayList<>();
        // Only the first new parameter gets an empty prefix; the others get one space after their
        // comma.
        for (String name : List.of(message, context, chain)) {
            parameters.add(JRightPadded.build(parameter(template, name, parameters.isEmpty())));
        }

        // Without leading statements the body is the proceed call used as an expression, one space
        // after the arrow.
        J body = proceed.withPrefix(Space.SINGLE_SPACE);
        if (leading != null) {
            // Unit-of-work reads are replaced first, then the old message parameter is renamed;
            // the rename matters in the dispatch block shape, where the statements still use it.
            J.Block statements = (J.Block) rename(
                    readMessageDirectly(leading, unitOfWorkAlias, message), messageParameter, message
            );
            // The new final return takes the prefix of the last leading statement, so it keeps
            // that statement's indentation.
            J.Return returned = new J.Return(
                    Tree.randomId(), returnPrefix(statements), Markers.EMPTY,
                    proceed.withPrefix(Space.SINGLE_SPACE)
            );
            List<Statement> withReturn = new ArrayList<>(statements.getStatements());
            withReturn.add(returned);
            body = statements.withStatements(withReturn).withPrefix(Space.SINGLE_SPACE);
        }
        // Parentheses are forced because a three-parameter lambda requires them; the original
        // lambda keeps its id and markers through the with-calls.
        return original
                .withParameters(original.getParameters().withParenthesized(true).getPadding().withParameters(parameters))
                .withArrow(Space.SINGLE_SPACE)
                .withBody(body);
    }

    /** Rewrites every {@code unitOfWork.getMessage()} read in the tree to a direct read of {@code message}. */
    private static J.Block readMessageDirectly(J.Block block, @Nullable String unitOfWorkAlias, String message) {
        // Without an alias there are no reads to replace.
        if (unitOfWorkAlias == null) {
            return block;
        }
        // A JavaVisitor rather than a JavaIsoVisitor, because a method invocation is replaced by a
        // tree of a different type, an identifier.
        return (J.Block) new JavaVisitor<Integer>() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation invocation, Integer p) {
                if (isMessageRead(invocation, unitOfWorkAlias)) {
                    // The identifier keeps the call's prefix and type, so the surrounding spacing
                    // and attribution carry over.
                    return new J.Identifier(
                            Tree.randomId(), invocation.getPrefix(), Markers.EMPTY, Collections.emptyList(),
                            message, invocation.getType(), null
                    );
                }
                return super.visitMethodInvocation(invocation, p);
            }
        }.visitNonNull(block, 0);
    }

    private static Space returnPrefix(J.Block block) {
        // Falls back to a newline when there are no statements whose prefix could be copied.
        return block.getStatements().isEmpty()
                ? Space.format("\n")
                : block.getStatements().getLast().getPrefix();
    }

    private static J parameter(J.VariableDeclarations template, String name, boolean first) {
        J.VariableDeclarations.NamedVariable variable =
                template.getVariables().getFirst();
        J.VariableDeclarations.NamedVariable renamed = variable
                .withName(identifier(name, Space.EMPTY))
                // the type comes from the target signature, not from the resolved original
                .withVariableType(null)
                .withPrefix(Space.EMPTY);
        // Annotations, modifiers and the declared type are dropped so the parameter prints as a
        // bare name; a fresh id keeps the three declarations distinct trees.
        return template
                .withId(Tree.randomId())
                .withLeadingAnnotations(Collections.emptyList())
                .withModifiers(Collections.emptyList())
                .withTypeExpression(null)
                .withVariables(List.of(renamed))
                .withPrefix(first ? Space.EMPTY : Space.SINGLE_SPACE);
    }

    private static J.Identifier identifier(String name, Space prefix) {
        // An identifier with no type and no field type, used for generated names.
        return new J.Identifier(
                UUID.randomUUID(), prefix, Markers.EMPTY,
                Collections.emptyList(), name, null, null
        );
    }

    private static String available(String base, Set<String> taken) {
        // Tries base, then base1, base2 and so on until one is free. Example: with message and
        // message1 taken, the result is message2.
        String candidate = base;
        int suffix = 1;
        while (taken.contains(candidate)) {
            candidate = base + suffix;
            suffix++;
        }
        return candidate;
    }

    private static J rename(J tree, @Nullable String from, String to) {
        // Returns the tree unchanged when there is no source name or the target name is the same.
        if (from == null || from.equals(to)) {
            return tree;
        }
        return new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                // Only variable references change, not method or field-access names, and the field
                // type is renamed too so its name matches the identifier.
                if (from.equals(identifier.getSimpleName()) && isVariableReference(getCursor())) {
                    var fieldType = identifier.getFieldType();
                    return identifier.withSimpleName(to)
                            .withFieldType(fieldType == null ? null : fieldType.withName(to));
                }
                return identifier;
            }
        }.visitNonNull(tree, 0);
    }

    /**
     * Collects the simple names of identifiers outside method-name and field-name position, so
     * a.b() contributes a but not b.
     */
    private static Set<String> referencedNames(J tree) {
        Set<String> names = new HashSet<>();
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                if (isVariableReference(getCursor())) {
                    names.add(identifier.getSimpleName());
                }
                return identifier;
            }
        }.visit(tree, 0);
        return names;
    }

    private static boolean isVariableReference(Cursor identifierCursor) {
        Object parent = identifierCursor.getParentTreeCursor().getValue();
        J.Identifier identifier = identifierCursor.getValue();
        // Identity comparison tells the name slot apart from the select or target: in x.foo() and
        // x.foo, x counts as a reference and foo does not.
        if (parent instanceof J.MethodInvocation invocation && invocation.getName() == identifier) {
            return false;
        }
        return !(parent instanceof J.FieldAccess fieldAccess && fieldAccess.getName() == identifier);
    }

    /** Names in scope where the visited fixture call stands, so a generated parameter steps around them. */
    private static Set<String> namesInScope(Cursor invocationCursor) {
        Set<String> names = new HashSet<>();
        // Walks outward from the call's parent and merges the declarations of each enclosing
        // construct until it reaches a method, a class body or the source file.
        for (Cursor cursor = invocationCursor.getParentTreeCursor(); !(cursor.getValue() instanceof SourceFile); cursor = cursor.getParentTreeCursor()) {
            Object value = cursor.getValue();
            // Fields and anything outside the innermost class body are therefore never collected.
            if (value instanceof J.ClassDeclaration || value instanceof J.NewClass) {
                // stop at the enclosing class body
                break;
            }
            // The parameters of the enclosing method are the last names gathered.
            if (value instanceof J.MethodDeclaration method) {
                method.getParameters().forEach(parameter -> addDeclaredNames(parameter, names));
                break;
            }
            if (value instanceof J.Block block) {
                // A block contributes every local declared in it, including ones declared after
                // the call, which only widens the set of names to avoid.
                block.getStatements().forEach(statement -> addDeclaredNames(statement, names));
            } else if (value instanceof J.Lambda lambda) {
                names.addAll(parameterNames(lambda));
            } else if (value instanceof J.ForLoop loop) {
                loop.getControl().getInit().forEach(init -> addDeclaredNames(init, names));
            } else if (value instanceof J.ForEachLoop forEachLoop) {
                addDeclaredNames(forEachLoop.getControl().getVariable(), names);
            } else if (value instanceof J.Try.Catch caught) {
                // A catch clause contributes its exception parameter, and a try-with-resources
                // contributes its resource variables.
                addDeclaredNames(caught.getParameter().getTree(), names);
            } else if (value instanceof J.Try tried && tried.getResources() != null) {
                tried.getResources().forEach(resource -> addDeclaredNames(resource.getVariableDeclarations(), names));
            }
        }
        return names;
    }

    private static void addDeclaredNames(J tree, Set<String> names) {
        // Anything other than a variable declaration, such as an expression statement, adds
        // nothing.
        if (tree instanceof J.VariableDeclarations declarations) {
            declarations.getVariables().forEach(variable -> names.add(variable.getSimpleName()));
        }
    }

    private static List<String> parameterNames(J.Lambda lambda) {
        // Non-declaration entries are filtered out, so a lambda with an empty parameter list
        // yields an empty list.
        return lambda.getParameters().getParameters().stream()
                .filter(J.VariableDeclarations.class::isInstance)
                .map(J.VariableDeclarations.class::cast)
                .flatMap(declarations -> declarations.getVariables().stream())
                .map(J.VariableDeclarations.NamedVariable::getSimpleName)
                .toList();
    }
}
