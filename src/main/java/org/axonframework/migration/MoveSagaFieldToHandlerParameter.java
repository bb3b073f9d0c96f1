/*
 * Rewrites a saga class so a collaborator held in a field reaches the code through handler
 * parameters instead, as an OpenRewrite recipe. For each class that counts as a saga, the visitor
 * computes Targets (the one field of the configured type, or every field assigned only by
 * qualifying injection setters) and asks planFor for a Plan for each in turn. planFor collects
 * every use of the field with UsageCollector, spreads the need for the value up the private call
 * graph, and returns null to leave the field alone as soon as some use cannot be migrated. migrate
 * then applies the Plan: it adds parameters, renames references, appends arguments to planned
 * calls, removes the field and its setters by id, and drops imports that are no longer used.
 * Because plans refer to tree ids, each Target is planned against the class as already migrated
 * for the earlier Targets.
 */
package org.axonframework.migration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.kotlin.tree.K;

public class MoveSagaFieldToHandlerParameter extends Recipe {

    /**
     * Annotations are matched by fully qualified name when their type resolves, and by simple name
     * otherwise (see isAnnotation).
     */
    private static final String SAGA_EVENT_HANDLER_FQN = "org.axonframework.modelling.saga.SagaEventHandler";
    private static final String DEADLINE_HANDLER_FQN = "org.axonframework.deadline.annotation.DeadlineHandler";
    private static final String SAGA_STEREOTYPE_FQN = "org.axonframework.spring.stereotype.Saga";
    /**
     * A setter whose parameter carries this annotation injects a configured value rather than a
     * bean, so injectsAnyBean rejects its field.
     */
    private static final String VALUE_FQN = "org.springframework.beans.factory.annotation.Value";

    /**
     * Maps each injection annotation to its simple name; removeUnusedImports drops an import only
     * when no annotation with that simple name remains in the file, and both Inject entries share
     * one simple name.
     */
    static final Map<String, String> INJECTION_ANNOTATIONS = Map.of(
            "org.springframework.beans.factory.annotation.Autowired", "Autowired",
            "javax.inject.Inject", "Inject",
            "jakarta.inject.Inject", "Inject"
    );

    /**
     * A null value puts targets() into setter mode, where fields are chosen by their setters and
     * each new parameter copies the setter's parameter declaration.
     */
    @Option(displayName = "Fully-qualified type name",
            description = "The type of the Saga field to move into handler method parameters. "
                    + "When omitted, every field an `@Autowired` or `@Inject` setter only assigns moves, "
                    + "whatever its type, provided a method uses it.",
            example = "org.axonframework.deadline.DeadlineManager",
            required = false)
    final @Nullable String fullyQualifiedTypeName;

    /**
     * Lets the recipe be built from its serialized options, with the option absent or null
     * selecting setter mode.
     */
    @JsonCreator
    public MoveSagaFieldToHandlerParameter(@JsonProperty("fullyQualifiedTypeName") @Nullable String fullyQualifiedTypeName) {
        this.fullyQualifiedTypeName = fullyQualifiedTypeName;
    }

    public @Nullable String getFullyQualifiedTypeName() {
        return fullyQualifiedTypeName;
    }

    @Override
    public String getDisplayName() {
        return "Move a Saga field into handler method parameters";
    }

    @Override
    public String getDescription() {
        return "Replaces a private Saga field, or a property of a final Kotlin Saga, "
                + "with a parameter of each `@SagaEventHandler` and `@DeadlineHandler` method that uses it, "
                + "passing it on to the private helper methods that need it, "
                + "and removes the field together with the `@Autowired` or `@Inject` setter that only assigns it. "
                + "Moves the field of the configured type or, without a type, "
                + "every field such a setter assigns that a method uses, "
                + "declaring the parameter like the setter does. "
                + "The Axoniq Framework legacy module does not inject Saga fields or call Saga setters. "
                + "A `@DeadlineHandler` without parameters first gets a `DeadlineMessage` parameter, "
                + "so the collaborator does not become its payload. "
                + "A field other classes may use, or with a use that cannot become a handler parameter, "
                + "is left untouched entirely.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDeclaration, ExecutionContext ctx) {
                // Visiting the children first migrates nested classes, so the checks below see the
                // class with its nested classes already migrated.
                J.ClassDeclaration migrated = super.visitClassDeclaration(classDeclaration, ctx);
                if (!isSaga(migrated)) {
                    return migrated;
                }
                // Kotlin changes which fields count as private to the class and how a new
                // parameter is declared.
                boolean kotlin = getCursor().firstEnclosing(SourceFile.class) instanceof K.CompilationUnit;
                // Targets are computed once from the class before any change; each plan is then
                // built against the class as migrated so far, and a null plan skips just that
                // field.
                for (Target target : targets(migrated, kotlin)) {
                    Plan plan = planFor(migrated, target);
                    if (plan != null) {
                        migrated = migrate(migrated, plan, kotlin, ctx);
                    }
                }
                return migrated;
            }

            // Rewrites the planned methods while every member still has its original id, and only
            // then removes the field and setters by id; a class with no planned methods keeps its
            // statement list.
            private J.ClassDeclaration migrate(J.ClassDeclaration classDeclaration, Plan plan, boolean kotlin, ExecutionContext ctx) {
                List<Statement> members = ListUtils.map(classDeclaration.getBody().getStatements(), member -> {
                    if (member instanceof J.MethodDeclaration method && plan.methods().containsKey(method.getId())) {
                        return migrate(method, plan, kotlin, ctx);
                    }
                    return member;
                });
                J.ClassDeclaration migrated = removeMembers(
                        classDeclaration.withBody(classDeclaration.getBody().withStatements(members)),
                        plan.removedMembers()
                );
                // Imports are judged against the migrated class, after the field and setters are
                // gone.
                removeUnusedImports(migrated, plan);
                return migrated;
            }

            private J.MethodDeclaration migrate(J.MethodDeclaration method, Plan plan, boolean kotlin, ExecutionContext ctx) {
                MethodPlan methodPlan = plan.methods().get(method.getId());
                J.MethodDeclaration migrated = method;
                // addsParameter is false when the method already has a parameter of the configured
                // type; then only the references are renamed to that parameter.
                if (methodPlan.addsParameter()) {
                    migrated = MethodParameters.appendToHandler(
                            method, kotlin, declareParameter(plan, kotlin, methodPlan.parameterName())
                    );
                    // A copied setter parameter brings its own type expression, so only a
                    // parameter declared from the configured name requests the import.
                    if (plan.template() == null) {
                        maybeAddImport(fullyQualifiedTypeName, null, false);
                    }
                    // The check runs on the unmigrated method, before its parameter list was
                    // extended.
                    if (MethodParameters.needsMessageParameter(method)) {
                        maybeAddImport(MethodParameters.DEADLINE_MESSAGE_FQN, null, false);
                    }
                }

                // One pass renames the field references and extends the planned calls; both are
                // found by ids collected from the unmigrated class, which the appended parameter
                // does not change.
                return (J.MethodDeclaration) new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitIdentifier(J.Identifier identifier, ExecutionContext executionContext) {
                        // The identifier keeps its id and type and only takes the parameter name,
                        // for example deadlineManager or deadlineManager1.
                        return plan.references().contains(identifier.getId())
                                ? identifier.withSimpleName(methodPlan.parameterName())
                                : identifier;
                    }

                    @Override
                    public J visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext executionContext) {
                        if (!plan.references().contains(fieldAccess.getId())) {
                            return super.visitFieldAccess(fieldAccess, executionContext);
                        }
                        // A parameter cannot be reached through this, so this.deadlineManager
                        // becomes a plain identifier with the parameter name, keeping the access's
                        // prefix, markers and type.
                        return new J.Identifier(Tree.randomId(), fieldAccess.getPrefix(), fieldAccess.getMarkers(),
                                Collections.emptyList(), methodPlan.parameterName(), fieldAccess.getType(), null);
                    }

                    @Override
                    public J visitMethodInvocation(J.MethodInvocation invocation, ExecutionContext executionContext) {
                        // Visiting first rewrites the arguments, such as field references or
                        // nested planned calls, before the parameter is appended; the visit keeps
                        // the call's id, so the lookup below still matches.
                        J visited = super.visitMethodInvocation(invocation, executionContext);
                        return visited instanceof J.MethodInvocation call && plan.calls().contains(call.getId())
                                ? withArgument(call, methodPlan.parameterName())
                                : visited;
                    }
                }.visitNonNull(migrated, ctx, getCursor());
            }

            // The new argument gets a leading space and no type attribution.
            private J.MethodInvocation withArgument(J.MethodInvocation invocation, String name) {
                J.Identifier argument = new J.Identifier(Tree.randomId(), Space.format(" "),
                        invocation.getMarkers(), Collections.emptyList(), name, null, null);
                List<Expression> arguments = invocation.getArguments();
                // An empty argument list is held as a single J.Empty, which is replaced rather
                // than extended, so foo() becomes foo(dm) while foo(a) becomes foo(a, dm).
                if (arguments.size() == 1 && arguments.get(0) instanceof J.Empty) {
                    return invocation.withArguments(
                            Collections.singletonList(argument.withPrefix(Space.EMPTY)));
                }
                List<Expression> extended = new ArrayList<>(arguments);
                extended.add(argument);
                return invocation.withArguments(extended);
            }

            private void removeUnusedImports(J.ClassDeclaration migrated, Plan plan) {
                // Without a template and with no method gaining a use, the configured type
                // disappears from the class along with the field.
                if (plan.template() == null && plan.methods().isEmpty()) {
                    maybeRemoveImport(fullyQualifiedTypeName);
                }

                SourceFile sourceFile = getCursor().firstEnclosing(SourceFile.class);
                // The cursor's source file still holds this class unmigrated, so the file is
                // scanned with this class skipped and the migrated class is counted in its place.
                Set<String> annotationsInUse = annotationNames(migrated, null);
                if (sourceFile != null) {
                    annotationsInUse.addAll(annotationNames(sourceFile, migrated.getId()));
                }
                // Names are compared by simple name only, so neither Inject import is removed
                // while any Inject annotation remains in the file.
                INJECTION_ANNOTATIONS.forEach((fqn, simpleName) -> {
                    if (!annotationsInUse.contains(simpleName)) {
                        maybeRemoveImport(fqn);
                    }
                });
            }
        };
    }

    /**
     * In setter mode the parameter copies the setter's declaration with its modifiers, annotations
     * and type; only in configured-type mode is the template null, so the type name is present
     * there.
     */
    final J.VariableDeclarations declareParameter(Plan plan, boolean kotlin, String parameterName) {
        J.VariableDeclarations template = plan.template();
        return template != null
                ? copyNamed(template, parameterName)
                : MethodParameters.declare(kotlin, Objects.requireNonNull(fullyQualifiedTypeName), parameterName);
    }

    /**
     * Renames the copied variable along with its field and variable type attribution; the setter
     * parameter declares a single variable, so only the first one is used.
     */
    private static J.VariableDeclarations copyNamed(J.VariableDeclarations template, String name) {
        J.VariableDeclarations.NamedVariable variable = template.getVariables().get(0);
        J.Identifier identifier = variable.getName().withSimpleName(name);
        JavaType.Variable fieldType = identifier.getFieldType();
        JavaType.Variable variableType = variable.getVariableType();
        J.VariableDeclarations parameter = template.withVariables(Collections.singletonList(
                variable.withName(fieldType == null ? identifier : identifier.withFieldType(fieldType.withName(name)))
                        .withVariableType(variableType == null ? null : variableType.withName(name))
        ));
        // Give every element of the copy a fresh id, so it shares none with the setter parameter it came from.
        return (J.VariableDeclarations) new JavaVisitor<Integer>() {
            @Override
            public J postVisit(J tree, Integer unused) {
                return tree.withId(Tree.randomId());
            }
        }.visitNonNull(parameter, 0);
    }

    final List<Target> targets(J.ClassDeclaration classDeclaration, boolean kotlin) {
        // Configured-type mode yields at most one target, with no template.
        if (fullyQualifiedTypeName != null) {
            J.VariableDeclarations field = candidateField(classDeclaration, kotlin);
            return field == null ? List.of() : List.of(new Target(field.getId(), null));
        }
        // Setters are grouped by the field they assign, because a field may have several, such as
        // overloads, and every one must qualify.
        Map<String, List<J.MethodDeclaration>> setters = new HashMap<>();
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            String field = statement instanceof J.MethodDeclaration method ? SagaInjection.setterField(method) : null;
            if (field != null) {
                setters.computeIfAbsent(field, name -> new ArrayList<>()).add((J.MethodDeclaration) statement);
            }
        }
        List<Target> targets = new ArrayList<>();
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            if (!(statement instanceof J.VariableDeclarations field)) {
                continue;
            }
            // Static fields, declarations of several variables, initialized fields and fields
            // visible outside the class are never targets.
            if (field.hasModifier(J.Modifier.Type.Static)
                    || field.getVariables().size() != 1
                    || field.getVariables().get(0).getInitializer() != null
                    || isVisibleOutsideTheClass(field, classDeclaration, kotlin)) {
                continue;
            }
            List<J.MethodDeclaration> fieldSetters = setters.get(field.getVariables().get(0).getSimpleName());
            // The first setter's parameter serves as the template for every new handler parameter
            // of this field.
            if (fieldSetters != null && fieldSetters.stream().allMatch(MoveSagaFieldToHandlerParameter::injectsAnyBean)) {
                targets.add(new Target(field.getId(), setterParameter(fieldSetters.get(0))));
            }
        }
        return targets;
    }

    private static boolean injectsAnyBean(J.MethodDeclaration setter) {
        return setter.getLeadingAnnotations().stream()
                .allMatch(annotation -> SagaInjection.isInjected(List.of(annotation)) && hasNoArguments(annotation))
                && setter.getModifiers().stream()
                .noneMatch(modifier -> "override".equals(modifier.getKeyword()))
                && setterParameter(setter).getLeadingAnnotations().stream()
                .noneMatch(annotation -> SagaClasses.isAnnotation(annotation, VALUE_FQN, "Value"));
    }

    private static boolean hasNoArguments(J.Annotation annotation) {
        List<Expression> arguments = annotation.getArguments();
        return arguments == null || arguments.stream().allMatch(J.Empty.class::isInstance);
    }

    private static J.VariableDeclarations setterParameter(J.MethodDeclaration setter) {
        return (J.VariableDeclarations) setter.getParameters().get(0);
    }

    final @Nullable Plan planFor(J.ClassDeclaration classDeclaration, Target target) {
        J.VariableDeclarations field = null;
        // The field is found again by id in the current class; it can be missing once an earlier
        // migration has changed the class, and then there is no plan.
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            if (statement.getId().equals(target.field()) && statement instanceof J.VariableDeclarations declarations) {
                field = declarations;
            }
        }
        if (field == null) {
            return null;
        }
        String fieldName = field.getVariables().get(0).getSimpleName();

        // A single Usages collects the uses from every member of the class.
        Usages usages = new Usages();
        Map<UUID, J.MethodDeclaration> methods = new HashMap<>();
        Set<UUID> removedMembers = new LinkedHashSet<>();
        removedMembers.add(field.getId());
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            if (statement == field) {
                continue;
            }
            J.MethodDeclaration method = statement instanceof J.MethodDeclaration declaration ? declaration : null;
            if (method != null) {
                methods.put(method.getId(), method);
                // Setters of this field are marked for removal and not scanned, so the assignment
                // inside them does not count as a reassignment.
                if (fieldName.equals(SagaInjection.setterField(method))) {
                    removedMembers.add(method.getId());
                    continue;
                }
            }
            // Members other than methods are scanned with no method, so any use there has no
            // enclosing method and aborts the plan below.
            new UsageCollector(classDeclaration, fieldName, method, usages).visit(statement, 0);
        }
        if (usages.unmigratable) {
            // The field is assigned outside its setter or read through another reference than "this".
            return null;
        }
        for (UUID member : removedMembers) {
            J.MethodDeclaration setter = methods.get(member);
            if (setter != null && usages.methodReferences.contains(setter.getSimpleName())) {
                // The setter is referenced as a method, so it cannot be removed.
                return null;
            }
        }

        // Starts with the methods that use the field directly, in encounter order.
        Set<UUID> needing = new LinkedHashSet<>();
        for (Site reference : usages.references) {
            if (reference.method() == null || reference.nested()) {
                // A use outside a method, or within a nested or anonymous class, has no handler parameter.
                return null;
            }
            needing.add(reference.method());
        }

        Map<UUID, Set<UUID>> callTargets = new HashMap<>();
        for (CallSite call : usages.calls) {
            // Calls are resolved by name and argument count against the class's own methods, so a
            // call may resolve to several overloads or to none.
            Set<UUID> targets = targetsOf(call, methods.values());
            if (!Collections.disjoint(targets, removedMembers)) {
                // A call to the setter would be left without a target once the setter is removed.
                return null;
            }
            callTargets.put(call.site().id(), targets);
        }

        // Every method that calls a method needing the field needs it too, so it can pass it on.
        boolean changed = true;
        // Repeats until a pass adds nothing: if a handler calls helper a, a calls b and b uses the
        // field, the first pass may add a and the next adds the handler.
        while (changed) {
            changed = false;
            for (CallSite call : usages.calls) {
                Set<UUID> targets = callTargets.get(call.site().id());
                if (targets.stream().noneMatch(needing::contains)) {
                    continue;
                }
                // An ambiguous call, or one outside a method or inside a nested class, cannot pass
                // the value on, so the field is left alone.
                if (targets.size() > 1 || call.site().method() == null || call.site().nested()) {
                    return null;
                }
                changed |= needing.add(call.site().method());
            }
        }
        // A method that changes its signature must be an instance method, not a constructor and
        // not method-referenced, and it must be a handler or private, so every other caller is
        // inside this class.
        for (UUID id : needing) {
            J.MethodDeclaration method = methods.get(id);
            if (usages.methodReferences.contains(method.getSimpleName())
                    || isConstructor(method)
                    || method.hasModifier(J.Modifier.Type.Static)
                    || !isHandler(method) && !method.hasModifier(J.Modifier.Type.Private)) {
                return null;
            }
        }
        // In configured-type mode a field no method uses is still removed together with its
        // setter.
        if (target.template() != null && needing.isEmpty()) {
            // No method uses the collaborator, so removing the setter would only lose the dependency.
            return null;
        }

        Map<UUID, MethodPlan> methodPlans = new HashMap<>();
        for (UUID id : needing) {
            J.MethodDeclaration method = methods.get(id);
            // Configured-type mode reuses an existing parameter of that type; otherwise the name
            // is the field name or the first free suffixed form, for example deadlineManager1.
            String existing = target.template() == null ? parameterOfType(method) : null;
            methodPlans.put(id, existing != null
                    ? new MethodPlan(existing, false)
                    : new MethodPlan(availableName(fieldName, MethodParameters.declaredNames(method)), true));
        }
        Set<UUID> references = new HashSet<>();
        for (Site reference : usages.references) {
            references.add(reference.id());
        }
        // Only calls to a single method that gains a parameter get an argument; a callee that
        // reuses its own parameter is called as before.
        Set<UUID> calls = new HashSet<>();
        for (CallSite call : usages.calls) {
            Set<UUID> targets = callTargets.get(call.site().id());
            if (targets.size() == 1 && methodPlans.containsKey(targets.iterator().next())
                    && methodPlans.get(targets.iterator().next()).addsParameter()) {
                // needsMessageParameter is checked on the unmigrated callee, whose parameter list
                // the plan would extend.
                if (MethodParameters.needsMessageParameter(methods.get(targets.iterator().next()))) {
                    // The called method would also gain a DeadlineMessage parameter the call cannot pass.
                    return null;
                }
                calls.add(call.site().id());
            }
        }
        return new Plan(removedMembers, methodPlans, references, calls, target.template());
    }

    /**
     * Exactly one non-static field of the configured type is accepted; a second such field,
     * several variables in one declaration or an initializer makes the choice ambiguous or
     * unmovable and yields null.
     */
    private J.@Nullable VariableDeclarations candidateField(J.ClassDeclaration classDeclaration, boolean kotlin) {
        J.VariableDeclarations candidate = null;
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            if (!(statement instanceof J.VariableDeclarations declarations)) {
                continue;
            }
            if (declarations.hasModifier(J.Modifier.Type.Static) || !isConfiguredType(declarations.getTypeExpression())) {
                continue;
            }
            if (candidate != null || declarations.getVariables().size() != 1 || declarations.getVariables().get(0).getInitializer() != null) {
                return null;
            }
            candidate = declarations;
        }
        return candidate == null || isVisibleOutsideTheClass(candidate, classDeclaration, kotlin) ? null : candidate;
    }

    private static boolean isVisibleOutsideTheClass(
            J.VariableDeclarations field, J.ClassDeclaration classDeclaration, boolean kotlin
    ) {
        // Only a private field, or a property of a final Kotlin class, counts as not visible outside the class.
        if (field.hasModifier(J.Modifier.Type.Private)) {
            return false;
        }
        // A Kotlin class is open to subclassing only when it is open, abstract or sealed, which
        // these three checks test.
        return !kotlin || classDeclaration.hasModifier(J.Modifier.Type.Abstract)
                || classDeclaration.hasModifier(J.Modifier.Type.Sealed)
                || classDeclaration.getModifiers().stream().anyMatch(modifier -> "open".equals(modifier.getKeyword()));
    }

    /**
     * Constructors are excluded and candidates must match name and argument count; among several
     * candidates, the invocation's attributed type narrows them only when exactly one declaration
     * has the same parameter types, otherwise all candidates stay.
     */
    private static Set<UUID> targetsOf(CallSite call, Iterable<J.MethodDeclaration> methods) {
        List<J.MethodDeclaration> candidates = new ArrayList<>();
        for (J.MethodDeclaration method : methods) {
            if (!isConstructor(method) && method.getSimpleName().equals(call.name())
                    && parameterCount(method) == call.arity()) {
                candidates.add(method);
            }
        }
        if (candidates.size() > 1 && call.type() != null) {
            List<J.MethodDeclaration> matching = new ArrayList<>();
            for (J.MethodDeclaration candidate : candidates) {
                JavaType.Method declared = candidate.getMethodType();
                if (declared != null && sameParameterTypes(declared, call.type())) {
                    matching.add(candidate);
                }
            }
            if (matching.size() == 1) {
                candidates = matching;
            }
        }
        Set<UUID> targets = new LinkedHashSet<>();
        candidates.forEach(candidate -> targets.add(candidate.getId()));
        return targets;
    }

    /**
     * Type attribution decides when present; otherwise the name is used, matching Kotlin's
     * constructor keyword or a declaration flagged as constructor whose name starts upper case.
     */
    private static boolean isConstructor(J.MethodDeclaration method) {
        JavaType.Method type = method.getMethodType();
        if (type != null) {
            return type.isConstructor();
        }
        // Without type attribution, recognize constructors by their name.
        String name = method.getSimpleName();
        return name.equals("constructor")
                || method.isConstructor() && !name.isEmpty() && Character.isUpperCase(name.charAt(0));
    }

    /**
     * Compares parameter types position by position with TypeUtils.isOfType, after the counts
     * agree.
     */
    private static boolean sameParameterTypes(JavaType.Method declared, JavaType.Method invoked) {
        List<JavaType> declaredTypes = declared.getParameterTypes();
        List<JavaType> invokedTypes = invoked.getParameterTypes();
        if (declaredTypes.size() != invokedTypes.size()) {
            return false;
        }
        for (int i = 0; i < declaredTypes.size(); i++) {
            if (!TypeUtils.isOfType(declaredTypes.get(i), invokedTypes.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty parameter list is held as a single J.Empty and counts as zero, so m() and m(x)
     * never both match one call.
     */
    private static int parameterCount(J.MethodDeclaration method) {
        List<Statement> parameters = method.getParameters();
        return parameters.size() == 1 && parameters.get(0) instanceof J.Empty ? 0 : parameters.size();
    }

    /**
     * Returns the first single-variable parameter of the configured type, so handle(Event e,
     * DeadlineManager dm) yields dm.
     */
    private @Nullable String parameterOfType(J.MethodDeclaration method) {
        for (Statement parameter : method.getParameters()) {
            if (parameter instanceof J.VariableDeclarations declarations
                    && declarations.getVariables().size() == 1 && isConfiguredType(declarations.getTypeExpression())) {
                return declarations.getVariables().get(0).getSimpleName();
            }
        }
        return null;
    }

    /**
     * Appends 1, 2 and so on until the name is free: with dm and dm1 taken, base dm gives dm2.
     */
    private static String availableName(String baseName, Set<String> taken) {
        String candidate = baseName;
        for (int suffix = 1; taken.contains(candidate); suffix++) {
            candidate = baseName + suffix;
        }
        return candidate;
    }

    /**
     * Only simple names are collected, so javax and jakarta annotations of one name cannot be told
     * apart; a null skippedClass visits every class.
     */
    static Set<String> annotationNames(Tree tree, @Nullable UUID skippedClass) {
        Set<String> names = new HashSet<>();
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDeclaration, Integer unused) {
                // The skipped class is counted separately, in its migrated form.
                return classDeclaration.getId().equals(skippedClass)
                        ? classDeclaration
                        : super.visitClassDeclaration(classDeclaration, unused);
            }

            @Override
            public J.Annotation visitAnnotation(J.Annotation annotation, Integer unused) {
                names.add(annotation.getSimpleName());
                return super.visitAnnotation(annotation, unused);
            }
        }.visit(tree, 0);
        return names;
    }

    /**
     * When the body starts with removed members, the first kept member takes the whitespace of the
     * first removed one, so the body keeps its opening spacing; the whitespace of other removed
     * members is dropped.
     */
    static J.ClassDeclaration removeMembers(J.ClassDeclaration classDeclaration, Set<UUID> memberIds) {
        List<Statement> retained = new ArrayList<>();
        String firstWhitespace = null;
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            if (memberIds.contains(statement.getId())) {
                if (retained.isEmpty() && firstWhitespace == null) {
                    firstWhitespace = statement.getPrefix().getWhitespace();
                }
                continue;
            }
            if (retained.isEmpty() && firstWhitespace != null) {
                statement = statement.withPrefix(statement.getPrefix().withWhitespace(firstWhitespace));
            }
            retained.add(statement);
        }
        return classDeclaration.withBody(classDeclaration.getBody().withStatements(retained));
    }

    /**
     * A resolved type must equal the configured name exactly; an unresolved one matches by source
     * text, so plain DeadlineManager matches org.axonframework.deadline.DeadlineManager.
     */
    private boolean isConfiguredType(@Nullable Tree typeExpression) {
        if (typeExpression instanceof TypeTree typeTree) {
            String resolved = resolvedName(typeTree.getType());
            if (resolved != null) {
                return resolved.equals(fullyQualifiedTypeName);
            }
            String source = typeExpression.toString().trim();
            return source.equals(fullyQualifiedTypeName) || source.equals(simpleTypeName());
        }
        return false;
    }

    /**
     * Reached only in configured-type mode, where the name is non-null; a name without a dot gives
     * lastIndexOf of -1 plus 1, so the whole name is kept.
     */
    private String simpleTypeName() {
        return fullyQualifiedTypeName.substring(fullyQualifiedTypeName.lastIndexOf('.') + 1);
    }

    static boolean isSaga(J.ClassDeclaration classDeclaration) {
        if (classDeclaration.getLeadingAnnotations().stream()
                .anyMatch(annotation -> isAnnotation(annotation, SAGA_STEREOTYPE_FQN))) {
            return true;
        }
        return classDeclaration.getBody().getStatements().stream()
                .filter(J.MethodDeclaration.class::isInstance)
                .map(J.MethodDeclaration.class::cast)
                .flatMap(method -> method.getLeadingAnnotations().stream())
                .anyMatch(annotation -> isAnnotation(annotation, SAGA_EVENT_HANDLER_FQN));
    }

    private static boolean isHandler(J.MethodDeclaration method) {
        return method.getLeadingAnnotations().stream()
                .anyMatch(annotation -> isAnnotation(annotation, SAGA_EVENT_HANDLER_FQN)
                        || isAnnotation(annotation, DEADLINE_HANDLER_FQN));
    }

    /**
     * Without resolution only the simple name is compared, so an unresolved SagaEventHandler from
     * any package matches through the ".SagaEventHandler" suffix.
     */
    private static boolean isAnnotation(J.Annotation annotation, String fullyQualifiedName) {
        String type = resolvedName(annotation.getType());
        return type != null
                ? fullyQualifiedName.equals(type)
                : fullyQualifiedName.endsWith("." + annotation.getSimpleName());
    }

    /**
     * JavaType.Unknown counts as unresolved, so callers fall back to source names.
     */
    private static @Nullable String resolvedName(@Nullable JavaType javaType) {
        JavaType.FullyQualified type = TypeUtils.asFullyQualified(javaType);
        return type != null && !(type instanceof JavaType.Unknown) ? type.getFullyQualifiedName() : null;
    }

    /**
     * template is null in configured-type mode and holds the first setter's parameter in setter
     * mode.
     */
    record Target(UUID field, J.@Nullable VariableDeclarations template) {
    }

    /**
     * removedMembers lists the field first and then its setters; references and calls hold ids of
     * the nodes to rename and of the invocations that gain an argument.
     */
    record Plan(Set<UUID> removedMembers, Map<UUID, MethodPlan> methods, Set<UUID> references,
                Set<UUID> calls, J.@Nullable VariableDeclarations template) {
    }

    record MethodPlan(String parameterName, boolean addsParameter) {
    }

    /**
     * A new collector scans one member at a time from its own root cursor, so the saga class is
     * never among the cursor's ancestors.
     */
    private static final class UsageCollector extends JavaIsoVisitor<Integer> {
        private final J.ClassDeclaration saga;
        private final String fieldName;
        private final J.@Nullable MethodDeclaration method;
        /**
         * Names the method itself declares, used only when an identifier has no owner attribution.
         */
        private final Set<String> shadowingNames;
        private final Usages usages;

        private UsageCollector(J.ClassDeclaration saga, String fieldName, J.@Nullable MethodDeclaration method, Usages usages) {
            this.saga = saga;
            this.fieldName = fieldName;
            this.method = method;
            this.shadowingNames = method == null ? Set.of() : MethodParameters.declaredNames(method);
            this.usages = usages;
        }

        @Override
        public J.Identifier visitIdentifier(J.Identifier identifier, Integer unused) {
            // An identifier with the field's name counts only in a variable position and when it
            // refers to the field.
            if (identifier.getSimpleName().equals(fieldName)) {
                if (isVariableReference(identifier) && refersToField(identifier)) {
                    record(identifier);
                }
            }
            return identifier;
        }

        @Override
        public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
            if (!fieldAccess.getSimpleName().equals(fieldName)) {
                return super.visitFieldAccess(fieldAccess, unused);
            }
            // Only this.name is a migratable qualified use; returning here skips the this
            // identifier.
            if (fieldAccess.getTarget() instanceof J.Identifier target && target.getSimpleName().equals("this")) {
                record(fieldAccess);
                // Do not recurse into "this", it is no field reference.
                return fieldAccess;
            }
            // Any other qualifier, such as otherSaga.name, owned by the saga type or an unknown
            // owner, blocks the whole migration.
            if (isOwnedBySaga(fieldAccess.getName().getFieldType())) {
                // The field is read through another reference than "this".
                usages.unmigratable = true;
            }
            return super.visitFieldAccess(fieldAccess, unused);
        }

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Integer unused) {
            Expression select = invocation.getSelect();
            // Only unqualified or this-qualified calls can target the class's own methods.
            if (select == null || select instanceof J.Identifier identifier && identifier.getSimpleName().equals("this")) {
                usages.calls.add(new CallSite(site(invocation), invocation.getSimpleName(),
                        argumentCount(invocation), invocation.getMethodType()));
            }
            return super.visitMethodInvocation(invocation, unused);
        }

        @Override
        public J.MemberReference visitMemberReference(J.MemberReference memberReference, Integer unused) {
            // Only the simple name is kept, whatever the qualifier, so any ::name matching a
            // setter or needing method blocks the plan.
            usages.methodReferences.add(memberReference.getReference().getSimpleName());
            return super.visitMemberReference(memberReference, unused);
        }

        @Override
        public J.Assignment visitAssignment(J.Assignment assignment, Integer unused) {
            // Setters are not scanned, so any assignment found here happens elsewhere and blocks
            // the migration.
            if (isFieldExpression(assignment.getVariable())) {
                usages.unmigratable = true;
            }
            return super.visitAssignment(assignment, unused);
        }

        @Override
        public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignment, Integer unused) {
            if (isFieldExpression(assignment.getVariable())) {
                // A reassigned field cannot become a parameter.
                usages.unmigratable = true;
            }
            return super.visitAssignmentOperation(assignment, unused);
        }

        private boolean isFieldExpression(Expression expression) {
            if (expression instanceof J.FieldAccess access) {
                return access.getSimpleName().equals(fieldName)
                        && access.getTarget() instanceof J.Identifier target
                        && target.getSimpleName().equals("this");
            }
            return expression instanceof J.Identifier identifier
                    && identifier.getSimpleName().equals(fieldName) && refersToField(identifier);
        }

        /**
         * Excludes declared names, member names of field accesses, invoked method names, method
         * reference names and identifiers directly under an annotation.
         */
        private boolean isVariableReference(J.Identifier identifier) {
            Object parent = getCursor().getParentTreeCursor().getValue();
            if (parent instanceof J.VariableDeclarations.NamedVariable variable) {
                return variable.getName() != identifier;
            }
            if (parent instanceof J.FieldAccess access) {
                return access.getName() != identifier;
            }
            if (parent instanceof J.MethodInvocation invocation) {
                return invocation.getName() != identifier;
            }
            if (parent instanceof J.MemberReference reference) {
                // The method identifier of a "this::name" reference is no variable reference.
                return reference.getReference() != identifier;
            }
            return !(parent instanceof J.Annotation);
        }

        /**
         * With an attributed owner the owner decides; otherwise a method declaring the same name
         * is assumed to shadow the field in its whole body.
         */
        private boolean refersToField(J.Identifier identifier) {
            JavaType.Variable variable = identifier.getFieldType();
            if (variable != null && variable.getOwner() != null) {
                return isOwnedBySaga(variable);
            }
            return !shadowingNames.contains(fieldName);
        }

        /**
         * An unresolved saga type or unknown owner counts as the saga, so unclear uses lean toward
         * blocking or recording.
         */
        private boolean isOwnedBySaga(JavaType.@Nullable Variable variable) {
            if (variable == null || !(variable.getOwner() instanceof JavaType.FullyQualified owner)) {
                return false;
            }
            JavaType.FullyQualified sagaType = saga.getType();
            return sagaType == null || owner instanceof JavaType.Unknown
                    || owner.getFullyQualifiedName().equals(sagaType.getFullyQualifiedName());
        }

        private void record(J reference) {
            usages.references.add(site(reference));
        }

        /**
         * Ties a use to its enclosing member method, or null, and to whether it lies in a nested
         * class.
         */
        private Site site(J element) {
            return new Site(element.getId(), method == null ? null : method.getId(), isNested());
        }

        // Whether the cursor lies inside a nested class declaration or an anonymous class body.
        private boolean isNested() {
            // child holds the tree just below the current cursor, so a J.NewClass counts only when
            // reached from its body; in new Foo(field) { } the argument is not nested.
            Object child = null;
            for (Cursor cursor = getCursor(); cursor != null; cursor = cursor.getParent()) {
                Object value = cursor.getValue();
                if (value instanceof J.ClassDeclaration) {
                    return true;
                }
                if (value instanceof J.NewClass newClass && newClass.getBody() != null && newClass.getBody() == child) {
                    return true;
                }
                if (value instanceof Tree) {
                    child = value;
                }
            }
            return false;
        }

        /**
         * Counts arguments the same way parameterCount counts parameters, with a lone J.Empty as
         * zero.
         */
        private static int argumentCount(J.MethodInvocation invocation) {
            List<Expression> arguments = invocation.getArguments();
            return arguments.size() == 1 && arguments.get(0) instanceof J.Empty ? 0 : arguments.size();
        }
    }

    /**
     * Mutable accumulator shared by the collectors of one plan; once unmigratable is set, later
     * members never clear it.
     */
    private static final class Usages {
        private final List<Site> references = new ArrayList<>();
        private final List<CallSite> calls = new ArrayList<>();
        private final Set<String> methodReferences = new HashSet<>();
        private boolean unmigratable;
    }

    /**
     * method is null for uses outside any method, and nested marks uses inside nested or anonymous
     * classes.
     */
    private record Site(UUID id, @Nullable UUID method, boolean nested) {
    }

    /**
     * type is the invocation's attributed method type, used only to narrow overloaded candidates.
     */
    private record CallSite(Site site, String name, int arity, JavaType.@Nullable Method type) {
    }
}
