package org.axonframework.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

/**
 * Passes the aggregate scope to {@code DeadlineManager} calls made in an aggregate.
 *
 * <p>A {@code schedule} or {@code cancelAllWithinScope} call without a {@code ScopeDescriptor} is rewritten to pass
 * {@code new AggregateScopeDescriptor(<type>, <identifier>)}. The type comes from a configured root, else from
 * {@code @Aggregate(type)} or {@code @AggregateRoot(type)}, else from the simple class name. The identifier comes
 * from the aggregate's identifier member, or, in a creation command handler, from the command's
 * {@code @TargetAggregateIdentifier}.</p>
 *
 * <p>Where no identifier is available, the statement holding the call gets a {@code TODO(axon4to5)} marker instead.
 * A call that already passes a scope, or a statement that is already marked, is left alone.</p>
 */
public class AddAggregateScopeToDeadlineCalls extends ScanningRecipe<AddAggregateScopeToDeadlineCalls.Accumulator> {

    private static final String DEADLINE_MANAGER_FQN = "org.axonframework.deadline.DeadlineManager";
    private static final String SCOPE_DESCRIPTOR_FQN = "org.axonframework.messaging.ScopeDescriptor";
    private static final String AGGREGATE_SCOPE_DESCRIPTOR_FQN =
            "org.axonframework.modelling.command.AggregateScopeDescriptor";
    private static final String AGGREGATE_STEREOTYPE_FQN = "org.axonframework.spring.stereotype.Aggregate";
    private static final String AGGREGATE_ROOT_FQN = "org.axonframework.modelling.command.AggregateRoot";
    private static final String AGGREGATE_IDENTIFIER_FQN =
            "org.axonframework.modelling.command.AggregateIdentifier";
    private static final String ENTITY_ID_FQN = "org.axonframework.modelling.command.EntityId";
    private static final String CREATION_POLICY_FQN = "org.axonframework.modelling.command.CreationPolicy";
    private static final String COMMAND_HANDLER_FQN = "org.axonframework.commandhandling.CommandHandler";
    private static final String TARGET_AGGREGATE_IDENTIFIER_FQN =
            "org.axonframework.modelling.command.TargetAggregateIdentifier";

    /**
     * Axon configuration methods whose first argument, a {@code MyAggregate.class} literal, names a configured
     * aggregate root.
     */
    private static final Set<String> ROOT_CONFIGURING_METHODS = Set.of(
            "configureAggregate", "defaultConfiguration", "jpaMappedConfiguration", "builder");

    /**
     * JPA {@code Id} annotations, used when a class declares no {@code @AggregateIdentifier} or {@code @EntityId}
     * member.
     */
    private static final Set<String> PERSISTENCE_ID_FQNS = Set.of(
            "jakarta.persistence.Id",
            "javax.persistence.Id");

    /**
     * Annotations of methods handling commands, event sourcing events, deadlines, or intercepting commands in an
     * aggregate.
     */
    private static final Set<String> AGGREGATE_HANDLER_FQNS = Set.of(
            "org.axonframework.commandhandling.CommandHandler",
            "org.axonframework.eventsourcing.EventSourcingHandler",
            "org.axonframework.deadline.annotation.DeadlineHandler",
            "org.axonframework.modelling.command.CommandHandlerInterceptor");

    /**
     * Simple names of the aggregate handler annotations, used when an annotation's type is not resolved.
     */
    private static final Set<String> AGGREGATE_HANDLER_NAMES = Set.of(
            "CommandHandler",
            "EventSourcingHandler",
            "DeadlineHandler",
            "CommandHandlerInterceptor");

    /**
     * These stubs declare only the types and overloads that the rewrite template calls.
     */
    private static final String STUBS_SCOPE_DESCRIPTOR =
        "package org.axonframework.messaging;\n" +
        "public interface ScopeDescriptor {\n" +
        "}\n";
    private static final String STUBS_AGGREGATE_SCOPE_DESCRIPTOR =
        "package org.axonframework.modelling.command;\n" +
        "public class AggregateScopeDescriptor implements org.axonframework.messaging.ScopeDescriptor {\n" +
        "    public AggregateScopeDescriptor(String type, Object identifier) {\n" +
        "    }\n" +
        "}\n";
    private static final String STUBS_DEADLINE_MANAGER =
        "package org.axonframework.deadline;\n" +
        "public interface DeadlineManager {\n" +
        "    String schedule(java.time.Instant triggerDateTime, String deadlineName, Object messageOrPayload,\n" +
        "                    org.axonframework.messaging.ScopeDescriptor deadlineScope);\n" +
        "    String schedule(java.time.Duration triggerDuration, String deadlineName, Object messageOrPayload,\n" +
        "                    org.axonframework.messaging.ScopeDescriptor deadlineScope);\n" +
        "    void cancelAllWithinScope(String deadlineName, org.axonframework.messaging.ScopeDescriptor scope);\n" +
        "}\n";

    /**
     * This text is also what makes marking idempotent: a statement whose prefix already contains
     * it is left alone. Changing the wording means statements marked earlier are marked a second
     * time.
     */
    private static final String MARKER =
            "TODO(axon4to5): pass the aggregate scope to this DeadlineManager call";
    /**
     * The comment text is built as marker, example constructor, this sentence, and a reason. Each
     * reason starts with a comma or period to continue the sentence.
     */
    private static final String NO_SCOPE = ". Axon Framework 5 runs no aggregate scope around an entity handler, "
            + "so this call fails without one";
    private static final String NO_INSTANCE_REASON =
            ", and this handler has no aggregate instance to read the identifier from. Take it from the command.";
    private static final String CREATION_REASON =
            ", and this handler may create the aggregate, so its identifier may not be set yet. "
            + "Take it from the command.";
    private static final String MEMBER_REASON =
            ". Axon Framework 4 used the scope of the aggregate this entity belongs to.";
    private static final String OTHER_LANGUAGE_REASON =
            ". The recipe rewrites Java aggregates only.";
    private static final String UNKNOWN_REASON =
            ", and the recipe found no aggregate identifier or type here.";
    /**
     * Shown in the suggested constructor when no aggregate type could be determined.
     */
    private static final String UNKNOWN_TYPE = "<aggregate type>";

    /**
     * Cursor message key under which a block collects the marks for its statements, mapped from
     * statement id to comment text.
     */
    private static final String MARKS_MESSAGE = "axon4to5.aggregateScopeMarks";

    /**
     * Analysis gathered across the project before anything is rewritten: saga classes, what each class declares,
     * member entities, configured aggregate roots, and what each source class offers for reading a target identifier.
     */
    public static class Accumulator {
        final SagaClasses sagaClasses = new SagaClasses();
        final Map<String, ClassInfo> classes = new HashMap<>();
        final MemberEntities memberEntities = new MemberEntities();
        final Set<String> configuredRoots = new HashSet<>();
        /**
         * Keyed by fully qualified name, and filled for Java sources only.
         */
        final Map<String, SourceClass> sourceClasses = new HashMap<>();
    }

    /**
     * What a source class's own declaration offers for reading a target aggregate identifier: its superclass,
     * package, source set, whether it is a record, its {@code @TargetAggregateIdentifier} fields, and its
     * parameterless non-private methods, each mapped to whether it is public.
     */
    record SourceClass(
            @Nullable String superclass,
            String packageName,
            @Nullable String sourceSet,
            boolean record,
            List<TargetField> targetFields,
            Map<String, Boolean> getters) {
    }

    record TargetField(String name, boolean isPublic) {
    }

    /**
     * What a class's own declaration says about an aggregate: a declared type from {@code @Aggregate} or
     * {@code @AggregateRoot}, the identifier {@link #identifier} finds, its superclass, its simple name for the
     * fallback type, whether it is abstract, and whether it declares aggregate handlers.
     */
    record ClassInfo(
            @Nullable String declaredType,
            @Nullable Identifier identifier,
            @Nullable String superclass,
            String simpleName,
            boolean isAbstract,
            boolean hasHandlers) {
    }

    /**
     * An aggregate identifier: the member's name, whether reading it means calling a method, whether the member is
     * annotated {@code @AggregateIdentifier}, and whether the member is private.
     */
    record Identifier(String name, boolean method, boolean aggregateIdentifier, boolean isPrivate) {
    }

    @Override
    public String getDisplayName() {
        return "Pass the aggregate scope to `DeadlineManager` calls in aggregates";
    }

    @Override
    public String getDescription() {
        return "Axon Framework 4 ran aggregate handlers inside the aggregate's scope, which the `DeadlineManager` "
                + "overloads without a `ScopeDescriptor` used. Axon Framework 5 runs no scope around an "
                + "entity handler, so these calls fail. Rewrites them in aggregates to pass "
                + "`new AggregateScopeDescriptor(<type>, <identifier>)`, the scope Axon Framework 4 described. "
                + "In a creation command handler, the identifier is the command's `@TargetAggregateIdentifier`. Leaves "
                + "a `// TODO(axon4to5):` marker where the identifier is not available: in other constructors and "
                + "static methods, creation handlers whose command offers no readable target identifier, and member "
                + "entities. Java only: in Kotlin aggregates these calls are marked instead. Idempotent.";
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDeclaration, ExecutionContext ctx) {
                acc.sagaClasses.collect(classDeclaration);
                JavaType.FullyQualified type = classDeclaration.getType();
                // Unresolved class types are not recorded, so calls in such classes are never
                // rewritten.
                if (type != null && !(type instanceof JavaType.Unknown)) {
                    JavaType.FullyQualified supertype = type.getSupertype();
                    acc.classes.put(type.getFullyQualifiedName(), new ClassInfo(
                            declaredType(classDeclaration, getCursor()),
                            identifier(classDeclaration),
                            supertype == null ? null : supertype.getFullyQualifiedName(),
                            classDeclaration.getSimpleName(),
                            classDeclaration.hasModifier(J.Modifier.Type.Abstract),
                            hasAggregateHandler(classDeclaration)));
                    // Only Java compilation units record what a class offers for reading a target
                    // identifier. A command from another language therefore never supplies one.
                    if (getCursor().firstEnclosing(J.CompilationUnit.class) != null) {
                        acc.sourceClasses.put(type.getFullyQualifiedName(),
                                sourceClass(classDeclaration, type,
                                        getCursor().firstEnclosingOrThrow(JavaSourceFile.class)
                                                .getMarkers().findFirst(JavaSourceSet.class)
                                                .map(JavaSourceSet::getName).orElse(null)));
                    }
                }
                acc.memberEntities.collect(classDeclaration);
                return super.visitClassDeclaration(classDeclaration, ctx);
            }

            // Records the classes passed to Axon's aggregate configuration methods.
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, ExecutionContext ctx) {
                String root = configuredRoot(invocation);
                if (root != null) {
                    acc.configuredRoots.add(root);
                }
                return super.visitMethodInvocation(invocation, ctx);
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof JavaSourceFile;
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // Children are visited first, so every mark for this block is already recorded
                // when the statements are rewritten here. The statement ids still match because
                // marking returns the invocation unchanged.
                J.Block visited = super.visitBlock(block, ctx);
                Map<UUID, String> marks = getCursor().getMessage(MARKS_MESSAGE);
                if (marks == null) {
                    return visited;
                }
                return visited.withStatements(ListUtils.map(visited.getStatements(), statement -> {
                    String todo = marks.get(statement.getId());
                    return todo == null ? statement : mark(statement, todo);
                }));
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, ExecutionContext ctx) {
                J.MethodInvocation visited = super.visitMethodInvocation(invocation, ctx);
                if (!isScopelessDeadlineCall(visited)) {
                    return visited;
                }

                // Calls in sagas are left alone.
                J.ClassDeclaration enclosingClass = getCursor().firstEnclosing(J.ClassDeclaration.class);
                if (enclosingClass == null || enclosingClass.getType() == null
                        || acc.sagaClasses.isSaga(enclosingClass)) {
                    return visited;
                }

                String className = enclosingClass.getType().getFullyQualifiedName();
                Aggregate aggregate = Aggregate.of(className, acc);

                // A class that is no member entity and declares no aggregate type, identifier or aggregate handler
                // in its hierarchy is not an aggregate.
                if (!aggregate.recognised) {
                    return visited;
                }

                String type = aggregate.type;

                // A member entity takes the scope of the root aggregate it belongs to.
                String owner = acc.memberEntities.ownerOf(className);

                // A class outside a Java compilation unit is still recognised from the scan, but
                // it can only be marked. The empty constructor call leaves out "new" in the
                // suggested code.
                if (getCursor().firstEnclosing(J.CompilationUnit.class) == null) {
                    // Non-Java sources are only marked.
                    String scopeType = owner != null ? Aggregate.of(acc.memberEntities.rootOf(owner), acc).type : type;
                    return markStatement(visited, todo("", scopeType, OTHER_LANGUAGE_REASON));
                }

                J.MethodDeclaration enclosingMethod = getCursor().firstEnclosing(J.MethodDeclaration.class);
                boolean creationConstructor = enclosingMethod != null && enclosingMethod.isConstructor()
                        && isCommandHandler(enclosingMethod);

                // An instance method whose creation policy is not NEVER may create the aggregate.
                boolean creationPolicy = enclosingMethod != null && !enclosingMethod.isConstructor()
                        && !enclosingMethod.hasModifier(J.Modifier.Type.Static)
                        && mayCreateAggregate(enclosingMethod);

                // A creation handler of a root aggregate reads the identifier from its command.
                if ((creationConstructor || creationPolicy) && owner == null && type != null) {
                    String commandIdentifier =
                            commandIdentifier(enclosingMethod, className, acc);
                    if (commandIdentifier != null) {
                        maybeAddImport(AGGREGATE_SCOPE_DESCRIPTOR_FQN, null, false);
                        return withScope(visited, "new AggregateScopeDescriptor(" + type + ", "
                                + commandIdentifier + ")");
                    }
                }

                // Outside an instance method there is no aggregate instance to read the identifier from.
                if (enclosingMethod == null || enclosingMethod.isConstructor()
                        || enclosingMethod.hasModifier(J.Modifier.Type.Static)) {
                    return markStatement(visited, todo(type, NO_INSTANCE_REASON));
                }
                // When the command offered no identifier, the aggregate's own member may still be
                // unset in a creation-policy handler, so it is not read.
                if (creationPolicy) {
                    return markStatement(visited, todo(type, CREATION_REASON));
                }
                if (owner != null) {
                    return markStatement(visited, todo(
                            Aggregate.of(acc.memberEntities.rootOf(owner), acc).type, MEMBER_REASON));
                }
                if (type == null || aggregate.identifier == null) {
                    return markStatement(visited, todo(type, UNKNOWN_REASON));
                }

                String identifier = identifierExpression(aggregate.identifier, enclosingMethod);
                maybeAddImport(AGGREGATE_SCOPE_DESCRIPTOR_FQN, null, false);
                return withScope(visited, "new AggregateScopeDescriptor(" + type + ", " + identifier + ")");
            }

            // The mark is stored in the nearest enclosing block's cursor and keyed by the id of
            // that block's direct child, so the comment lands above the whole statement rather
            // than inside an expression. If no block encloses the call, nothing is marked.
            private J.MethodInvocation markStatement(J.MethodInvocation invocation, String todo) {
                Iterator<Cursor> path = getCursor().getPathAsCursors();
                J child = invocation;
                while (path.hasNext()) {
                    Cursor cursor = path.next();
                    if (cursor.getValue() instanceof J.Block) {
                        cursor.<Map<UUID, String>>computeMessageIfAbsent(MARKS_MESSAGE, k -> new HashMap<>())
                                .put(child.getId(), todo);
                        return invocation;
                    }
                    // Non-tree path entries, such as padding wrappers, are skipped so that child
                    // is always the last tree element below the block.
                    if (cursor.getValue() instanceof J) {
                        child = cursor.getValue();
                    }
                }
                return invocation;
            }

            // The scope is written as raw source into the template. Only the receiver and the
            // original arguments become template parameters.
            private J.MethodInvocation withScope(J.MethodInvocation invocation, String scope) {
                List<Expression> arguments = invocation.getArguments();
                String select = "#{any(" + DEADLINE_MANAGER_FQN + ")}";
                String code;
                Object[] parameters;
                if ("cancelAllWithinScope".equals(invocation.getSimpleName())) {
                    code = select + ".cancelAllWithinScope(#{any(java.lang.String)}, " + scope + ")";
                    parameters = new Object[] {invocation.getSelect(), arguments.getFirst()};
                } else if (arguments.size() == 2) {
                    code = select + ".schedule(#{any()}, #{any(java.lang.String)}, null, " + scope + ")";
                    parameters = new Object[] {invocation.getSelect(), arguments.get(0), arguments.get(1)};
                } else {
                    code = select + ".schedule(#{any()}, #{any(java.lang.String)}, #{any()}, "
                            + scope + ")";
                    parameters = new Object[] {
                            invocation.getSelect(), arguments.get(0), arguments.get(1), arguments.get(2)};
                }
                // The template is context-sensitive because the scope expression refers to members
                // of the enclosing class. The stubs let it type-check even when Axon is not on the
                // recipe's classpath.
                return JavaTemplate.builder(code)
                        .contextSensitive()
                        .imports(AGGREGATE_SCOPE_DESCRIPTOR_FQN)
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpath(JavaParser.runtimeClasspath())
                                .dependsOn(STUBS_SCOPE_DESCRIPTOR, STUBS_AGGREGATE_SCOPE_DESCRIPTOR,
                                        STUBS_DEADLINE_MANAGER))
                        .build()
                        .apply(getCursor(), invocation.getCoordinates().replace(), parameters);
            }
        };
    }

    private static boolean isScopelessDeadlineCall(J.MethodInvocation invocation) {
        String name = invocation.getSimpleName();
        if (!"schedule".equals(name) && !"cancelAllWithinScope".equals(name)) {
            return false;
        }
        // Unqualified calls have no receiver to pass to the template, so they are not rewritten.
        if (invocation.getSelect() == null) {
            return false;
        }
        JavaType.Method method = invocation.getMethodType();
        // Assignability lets calls through a subtype of DeadlineManager match too.
        if (method == null || !TypeUtils.isAssignableTo(DEADLINE_MANAGER_FQN, method.getDeclaringType())) {
            return false;
        }

        // A scopeless call takes no ScopeDescriptor: schedule with two or three arguments, cancelAllWithinScope
        // with one.
        boolean scoped = method.getParameterTypes().stream()
                .anyMatch(parameter -> TypeUtils.isAssignableTo(SCOPE_DESCRIPTOR_FQN, parameter));
        // A call with no arguments carries a single empty element, which must not count as an
        // argument.
        int arguments = (int) invocation.getArguments().stream()
                .filter(arg -> !(arg instanceof J.Empty)).count();
        return !scoped && ("schedule".equals(name) ? arguments == 2 || arguments == 3 : arguments == 1);
    }

    /**
     * Whether a method carries an {@code @CreationPolicy} naming a policy other than {@code NEVER}.
     */
    private static boolean mayCreateAggregate(J.MethodDeclaration method) {
        return method.getLeadingAnnotations().stream()
                .filter(annotation -> SagaClasses.isAnnotation(annotation, CREATION_POLICY_FQN, "CreationPolicy"))
                .anyMatch(annotation -> {
                    List<Expression> arguments = annotation.getArguments();
                    // An @CreationPolicy with no value is not treated as creating.
                    if (arguments == null || arguments.isEmpty() || arguments.getFirst() instanceof J.Empty) {
                        return false;
                    }
                    Expression policy = arguments.getFirst() instanceof J.Assignment assignment
                            ? assignment.getAssignment()
                            : arguments.getFirst();
                    // A policy expression other than a name or field access yields null, which
                    // counts as possibly creating.
                    String name = policy instanceof J.FieldAccess fieldAccess ? fieldAccess.getSimpleName()
                            : policy instanceof J.Identifier identifier ? identifier.getSimpleName()
                            : null;
                    return !"NEVER".equals(name);
                });
    }

    /**
     * What a class's own declaration offers for reading a target aggregate identifier from it, including the
     * members of a primary constructor.
     */
    private static SourceClass sourceClass(J.ClassDeclaration classDeclaration, JavaType.FullyQualified type,
                                           @Nullable String sourceSet) {
        List<TargetField> targetFields = new ArrayList<>();
        Map<String, Boolean> getters = new HashMap<>();
        List<Statement> members = new ArrayList<>();
        // Record components live in the primary constructor, not in the body, so they are added
        // first.
        if (classDeclaration.getPrimaryConstructor() != null) {
            members.addAll(classDeclaration.getPrimaryConstructor());
        }
        members.addAll(classDeclaration.getBody().getStatements());
        for (Statement member : members) {
            // Declarations of several variables are skipped, because a single member name is
            // needed.
            if (member instanceof J.VariableDeclarations field
                    && field.getVariables().size() == 1
                    && field.getLeadingAnnotations().stream()
                            .anyMatch(annotation -> SagaClasses.isAnnotation(annotation,
                                    TARGET_AGGREGATE_IDENTIFIER_FQN, "TargetAggregateIdentifier"))) {
                targetFields.add(new TargetField(
                        field.getVariables().getFirst().getSimpleName(), field.hasModifier(J.Modifier.Type.Public)));
            } else if (member instanceof J.MethodDeclaration method
                       && !method.isConstructor()
                       && !method.hasModifier(J.Modifier.Type.Private)
                       && method.getParameters().stream().allMatch(J.Empty.class::isInstance)) {
                getters.put(method.getSimpleName(), method.hasModifier(J.Modifier.Type.Public));
            }
        }
        JavaType.FullyQualified supertype = type.getSupertype();
        return new SourceClass(supertype == null ? null : supertype.getFullyQualifiedName(),
                type.getPackageName(),
                sourceSet,
                classDeclaration.getKind() == J.ClassDeclaration.Kind.Type.Record,
                targetFields,
                getters);
    }

    private static boolean isCommandHandler(J.MethodDeclaration method) {
        return method.getLeadingAnnotations().stream()
                .anyMatch(annotation -> SagaClasses.isAnnotation(annotation, COMMAND_HANDLER_FQN, "CommandHandler"));
    }

    /**
     * The expression a creation command handler writes for the aggregate's identifier: an expression over the
     * command's {@code @TargetAggregateIdentifier} member. {@code null} when the command class is unknown or from
     * another source set, when its hierarchy has no single target, or when the target is reachable neither through a
     * record accessor, a visible getter, nor a public field.
     */
    private static @Nullable String commandIdentifier(J.MethodDeclaration handler, String aggregateClass,
                                                     Accumulator acc) {
        // The command is the handler's first parameter, and it must declare exactly one variable.
        if (handler.getParameters().isEmpty() || !(handler.getParameters().getFirst()
                instanceof J.VariableDeclarations parameter) || parameter.getVariables().size() != 1) {
            return null;
        }
        String commandClass = SagaClasses.resolvedName(parameter.getType());
        SourceClass command = commandClass == null ? null : acc.sourceClasses.get(commandClass);
        ClassInfo aggregate = acc.classes.get(aggregateClass);
        SourceClass aggregateSource = acc.sourceClasses.get(aggregateClass);
        // The command must come from the aggregate's source set.
        if (command == null || aggregate == null || aggregateSource == null
                || !Objects.equals(command.sourceSet(), aggregateSource.sourceSet())) {
            return null;
        }
        List<TargetField> targets = new ArrayList<>();
        Map<String, SourceClass> getterOwners = new HashMap<>();
        Set<String> visited = new HashSet<>();
        SourceClass current = command;
        // Target fields are gathered from the whole command hierarchy. With putIfAbsent, a getter
        // declared nearest to the command class wins over an inherited one of the same name.
        for (String currentName = commandClass;
                current != null && visited.add(currentName);
                currentName = current.superclass(), current = currentName == null ? null : acc.sourceClasses.get(currentName)) {
            targets.addAll(current.targetFields());
            for (String getter : current.getters().keySet()) {
                getterOwners.putIfAbsent(getter, current);
            }
        }
        // Zero targets or more than one give no identifier, because the right member cannot be
        // chosen.
        if (targets.size() != 1) {
            return null;
        }
        TargetField target = targets.getFirst();
        // A target named "orderId" is looked up as the getter "getOrderId".
        String getter = "get" + Character.toUpperCase(target.name().charAt(0)) + target.name().substring(1);
        SourceClass getterOwner = getterOwners.get(getter);
        String accessor;
        // A record's own component is read through its accessor; otherwise a public getter or one from the
        // aggregate's package, else a public field.
        if (command.record() && command.targetFields().contains(target)) {
            accessor = target.name() + "()";
        } else if (getterOwner != null && (getterOwner.getters().get(getter)
                || getterOwner.packageName().equals(aggregateSource.packageName()))) {
            accessor = getter + "()";
        } else if (target.isPublic()) {
            accessor = target.name();
        } else {
            return null;
        }
        // With the parameter named command, the result is, for example, "command.getOrderId()".
        return parameter.getVariables().getFirst().getSimpleName() + "." + accessor;
    }

    private static String todo(@Nullable String type, String reason) {
        return todo("new ", type, reason);
    }

    private static String todo(String constructorCall, @Nullable String type, String reason) {
        return " " + MARKER + ", as in "
                + constructorCall + "AggregateScopeDescriptor(" + (type == null ? UNKNOWN_TYPE : type)
                + ", <aggregate identifier>)" + NO_SCOPE + reason;
    }

    /**
     * The identifier argument for the aggregate's own scope: the field name, or a method call when the identifier is
     * read through a method. A field name is qualified with {@code this.} when the method declares a variable of the
     * same name, because a bare identifier would resolve to that variable.
     */
    private static String identifierExpression(Identifier identifier, J.MethodDeclaration method) {
        if (identifier.method()) {
            return identifier.name() + "()";
        }
        Set<String> declared = new HashSet<>();
        // Every variable declared anywhere in the method is collected, including parameters and
        // lambda and nested-block locals, so a name clash in any scope adds the qualifier.
        new JavaIsoVisitor<Set<String>>() {
            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable,
                                                                      Set<String> names) {
                names.add(variable.getSimpleName());
                return super.visitVariable(variable, names);
            }
        }.visit(method, declared);
        // A field "id" in a method that also has a local or parameter "id" gives "this.id".
        return declared.contains(identifier.name()) ? "this." + identifier.name() : identifier.name();
    }

    /**
     * The class an invocation configures as an aggregate root: a call to one of the Axon
     * {@link #ROOT_CONFIGURING_METHODS} whose first argument is a {@code MyAggregate.class} literal. {@code null} for
     * anything else.
     */
    private static @Nullable String configuredRoot(J.MethodInvocation invocation) {
        JavaType.Method method = invocation.getMethodType();
        // The check on the declaring package keeps common names such as builder from matching
        // unrelated APIs.
        if (!ROOT_CONFIGURING_METHODS.contains(invocation.getSimpleName()) || method == null
                || !method.getDeclaringType().getFullyQualifiedName().startsWith("org.axonframework.")
                || invocation.getArguments().isEmpty()
                || !(invocation.getArguments().getFirst() instanceof J.FieldAccess classLiteral)
                || !"class".equals(classLiteral.getSimpleName())) {
            return null;
        }
        return SagaClasses.resolvedName(classLiteral.getTarget().getType());
    }

    /**
     * The aggregate's declared type from {@code @Aggregate} or {@code @AggregateRoot}, as source text: a string
     * literal quoted, any other expression as written, and the quoted simple class name when the {@code type}
     * attribute is absent or {@code ""}.
     */
    private static @Nullable String declaredType(J.ClassDeclaration classDeclaration, Cursor cursor) {
        // The first matching annotation decides the type.
        for (J.Annotation annotation : classDeclaration.getLeadingAnnotations()) {
            if (!SagaClasses.isAnnotation(annotation, AGGREGATE_STEREOTYPE_FQN, "Aggregate")
                    && !SagaClasses.isAnnotation(annotation, AGGREGATE_ROOT_FQN, "AggregateRoot")) {
                continue;
            }
            Expression type = typeAttribute(annotation);
            // An absent type and an explicit "" both fall back to the class's simple name.
            if (type == null || type instanceof J.Literal literal && "".equals(literal.getValue())) {
                return quoted(classDeclaration.getSimpleName());
            }
            // A string literal holds its unescaped value, so it is quoted again. A constant or
            // other expression is copied as printed.
            return type instanceof J.Literal stringLiteral && stringLiteral.getValue() instanceof String value
                    ? quoted(value) : type.printTrimmed(cursor);
        }
        return null;
    }

    /**
     * The value of the annotation's {@code type = ...} argument, such as {@code "Payment"} in
     * {@code @AggregateRoot(type = "Payment")}.
     */
    private static @Nullable Expression typeAttribute(J.Annotation annotation) {
        if (annotation.getArguments() == null) {
            return null;
        }
        // Only a named type = argument is read. A single unnamed value is not taken as the type.
        for (Expression argument : annotation.getArguments()) {
            if (argument instanceof J.Assignment assignment
                    && assignment.getVariable() instanceof J.Identifier identifier
                    && "type".equals(identifier.getSimpleName())) {
                return assignment.getAssignment();
            }
        }
        return null;
    }

    private static String quoted(String value) {
        // Backslashes and double quotes are escaped, so Order becomes "\"Order\"" and a"b becomes
        // "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The identifier member of the class's own declaration: the first field or parameterless method annotated
     * {@code @AggregateIdentifier} or {@code @EntityId}, else the first one annotated with a JPA {@code @Id}.
     * {@code null} when the class declares none.
     */
    private static @Nullable Identifier identifier(J.ClassDeclaration classDeclaration) {
        Identifier persistenceId = null;
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            List<J.Annotation> annotations;
            String name;
            boolean method;
            boolean isPrivate;
            // Only single-variable fields and parameterless methods can be identifiers.
            if (statement instanceof J.VariableDeclarations field && field.getVariables().size() == 1) {
                annotations = field.getLeadingAnnotations();
                name = field.getVariables().getFirst().getSimpleName();
                method = false;
                isPrivate = field.hasModifier(J.Modifier.Type.Private);
            } else if (statement instanceof J.MethodDeclaration declaration
                       && declaration.getParameters().stream().allMatch(J.Empty.class::isInstance)) {
                annotations = declaration.getLeadingAnnotations();
                name = declaration.getSimpleName();
                method = true;
                isPrivate = declaration.hasModifier(J.Modifier.Type.Private);
            } else {
                continue;
            }
            for (J.Annotation annotation : annotations) {
                // An Axon identifier annotation returns at once. A JPA @Id is only remembered, and
                // is used only when no member carries an Axon one.
                if (SagaClasses.isAnnotation(annotation, AGGREGATE_IDENTIFIER_FQN, "AggregateIdentifier")) {
                    return new Identifier(name, method, true, isPrivate);
                }
                if (SagaClasses.isAnnotation(annotation, ENTITY_ID_FQN, "EntityId")) {
                    return new Identifier(name, method, false, isPrivate);
                }
                String type = SagaClasses.resolvedName(annotation.getType());
                // A JPA @Id counts only when its type is resolved. It has no simple-name fallback.
                if (persistenceId == null && type != null && PERSISTENCE_ID_FQNS.contains(type)) {
                    persistenceId = new Identifier(name, method, false, isPrivate);
                }
            }
        }
        return persistenceId;
    }

    private static boolean hasAggregateHandler(J.ClassDeclaration classDeclaration) {
        return classDeclaration.getBody().getStatements().stream()
                .filter(J.MethodDeclaration.class::isInstance)
                .map(J.MethodDeclaration.class::cast)
                .flatMap(method -> method.getLeadingAnnotations().stream())
                .anyMatch(annotation -> {
                    String type = SagaClasses.resolvedName(annotation.getType());
                    // The simple name is tried only when the type is unresolved, so a resolved
                    // annotation from another package with the same name does not match.
                    return type != null ? AGGREGATE_HANDLER_FQNS.contains(type)
                            : AGGREGATE_HANDLER_NAMES.contains(annotation.getSimpleName());
                });
    }

    private static <T extends J> T mark(T element, String todo) {
        // A comment already holding the marker means an earlier run marked this statement, so
        // nothing is added.
        Space prefix = element.getPrefix();
        for (Comment comment : prefix.getComments()) {
            if (comment instanceof TextComment text && text.getText().contains(MARKER)) {
                return element;
            }
        }
        // The new comment is appended after any existing ones, so the whitespace after the last
        // comment (or the bare prefix) decides the statement's indentation.
        String leading = prefix.getComments().isEmpty() ? prefix.getWhitespace()
                : prefix.getComments().getLast().getSuffix();
        // Everything after the last newline is kept as the indent. For example, a prefix of "\n
        // " gives eight spaces, so the statement stays at its column below the added line comment.
        String indent = leading.contains("\n")
                ? leading.substring(leading.lastIndexOf('\n') + 1) : "";
        TextComment comment = new TextComment(false, todo, "\n" + indent, Markers.EMPTY);
        return element.withPrefix(prefix.withComments(ListUtils.concat(prefix.getComments(), comment)));
    }

    /**
     * The aggregate a class denotes, found by walking its hierarchy upwards: whether it is recognised as an
     * aggregate or member entity, its type expression, and its identifier. A configured root's type wins over a
     * declared type, which wins over the simple name of a non-abstract class.
     */
    private record Aggregate(boolean recognised, @Nullable String type, @Nullable Identifier identifier) {

        static Aggregate of(String className, Accumulator acc) {
            ClassInfo self = acc.classes.get(className);
            if (self == null) {
                return new Aggregate(false, null, null);
            }
            boolean recognised = acc.memberEntities.ownerOf(className) != null;
            String declaredType = null;
            String configuredType = null;
            Identifier identifier = null;
            Set<String> visited = new HashSet<>();
            ClassInfo current = self;
            // This walks from the class up through superclasses known to the scan and stops at a
            // repeat or at a class outside the project.
            for (String currentName = className;
                    current != null && visited.add(currentName);
                    currentName = current.superclass(), current = currentName == null ? null : acc.classes.get(currentName)) {
                recognised |= current.declaredType() != null || current.identifier() != null
                        || current.hasHandlers() || acc.configuredRoots.contains(currentName);
                // Overwritten at each level, so the declared type of the furthest annotated
                // ancestor is the one kept.
                if (current.declaredType() != null) {
                    declaredType = current.declaredType();
                }
                // The configured type is likewise overwritten while walking upward. It is the
                // configured class's own declared type, else that class's quoted simple name.
                if (acc.configuredRoots.contains(currentName)) {
                    configuredType = current.declaredType() != null ? current.declaredType()
                            : quoted(current.simpleName());
                }
                // A superclass's private identifier is not reachable from the class itself.
                if (identifier == null && current.identifier() != null
                        && (current == self || !current.identifier().isPrivate())) {
                    identifier = current.identifier();
                }
            }
            // An @EntityId or JPA @Id counts only in a hierarchy that declares or configures an aggregate type.
            if (identifier != null && !identifier.aggregateIdentifier()
                    && declaredType == null && configuredType == null) {
                identifier = null;
            }
            // The type is null only for an abstract class with no configured or declared type.
            // Such a call is marked, not rewritten.
            String type = configuredType != null ? configuredType
                    : declaredType != null ? declaredType
                    : self.isAbstract() ? null : quoted(self.simpleName());
            return new Aggregate(recognised, type, identifier);
        }
    }
}
