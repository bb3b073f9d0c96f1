package org.axonframework.migration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.java.tree.TypedTree;
import org.openrewrite.marker.Markers;

/**
 * Migrates how applications obtain the deadline manager and the
 * {@link org.axonframework.messaging.ScopeAwareProvider}. The Axoniq Framework legacy module does not port the
 * {@code ConfigurationScopeAwareProvider}, so such code no longer compiles.
 * <p>
 * The provider is replaced with {@code Configuration#getComponent(ScopeAwareProvider.class)}, and the
 * {@code Configuration#deadlineManager()} lookup with {@code Configuration#getComponent(DeadlineManager.class)}.
 * Lookups, {@code configureDeadlineManager(..)} registrations, interceptor registrations on a
 * {@code DeadlineManager} and application-registered {@code ScopeAwareProvider}s get a
 * {@code // TODO(axon4to5):} marker.
 */
public class MigrateDeadlineManagerConfiguration extends Recipe {

    /**
     * Matched as the class of a `new` expression and, together with ScopeAwareProvider, as the
     * provider type in registrations and bean return types.
     */
    private static final String CONFIGURATION_SCOPE_AWARE_PROVIDER_FQN =
            "org.axonframework.config.ConfigurationScopeAwareProvider";
    private static final String SCOPE_AWARE_PROVIDER_FQN = "org.axonframework.messaging.ScopeAwareProvider";
    private static final String CONFIGURATION_FQN = "org.axonframework.config.Configuration";
    /**
     * Resolved registerComponent and configureDeadlineManager calls count when their declaring
     * type is anywhere under this package.
     */
    private static final String CONFIG_PACKAGE_PREFIX = "org.axonframework.config.";
    private static final String DEADLINE_MANAGER_FQN = "org.axonframework.deadline.DeadlineManager";

    private static final String DEADLINE_MANAGER_METHOD = "deadlineManager";
    private static final String CONFIGURE_DEADLINE_MANAGER_METHOD = "configureDeadlineManager";
    private static final String REGISTER_COMPONENT_METHOD = "registerComponent";
    private static final String SPRING_BEAN_FQN = "org.springframework.context.annotation.Bean";

    /**
     * These names count only when called on a receiver typed exactly as DeadlineManager.
     */
    private static final Set<String> INTERCEPTOR_METHODS =
            Set.of("registerDispatchInterceptor", "registerHandlerInterceptor");

    private static final String COMPONENT_MARKER = "TODO(axon4to5): register a DeadlineManager component";
    /**
     * Axon Framework 4 registered a {@code SimpleDeadlineManager} by default, Axoniq Framework 5 does not, so an
     * application that only looked the deadline manager up has to register its own.
     */
    private static final String COMPONENT_TODO = " TODO(axon4to5): register a DeadlineManager component or Spring bean, unless the"
            + " application already does. Axon Framework 4 registered a SimpleDeadlineManager by default; Axoniq"
            + " Framework 5 registers none, except the JobRunr and db-scheduler deadline managers of its Spring"
            + " Boot auto-configuration.";

    private static final String CONFIGURER_MARKER = "TODO(axon4to5): register the DeadlineManager as a component";
    private static final String CONFIGURER_TODO = " TODO(axon4to5): register the DeadlineManager as a component instead, with"
            + " componentRegistry(registry -> registry.registerComponent(DeadlineManager.class, configuration ->"
            + " ...)) on the Axon Framework 5 configurer, or as a Spring bean. Axon Framework 5 configurers have no"
            + " configureDeadlineManager(..); Axon Framework 4 also registered a SimpleDeadlineManager by default,"
            + " Axoniq Framework 5 registers none.";

    private static final String INTERCEPTOR_MARKER = "TODO(axon4to5): register this interceptor on the concrete deadline manager";
    private static final String INTERCEPTOR_TODO = " TODO(axon4to5): register this interceptor on the concrete deadline manager"
            + " instance, such as the SimpleDeadlineManager you build, before registering it as a component. The"
            + " DeadlineManager interface no longer declares registerDispatchInterceptor(..) and"
            + " registerHandlerInterceptor(..); AbstractDeadlineManager does, with Axon Framework 5 interceptor types.";

    private static final String PROVIDER_MARKER = "TODO(axon4to5): remove this ScopeAwareProvider registration";
    private static final String PROVIDER_TODO = " TODO(axon4to5): remove this ScopeAwareProvider registration. Axoniq Framework 5"
            + " registers its own ScopeAwareProvider component, with which the Saga managers register themselves; a"
            + " provider registered here replaces it, and would look itself up.";

    @Override
    public String getDisplayName() {
        return "Migrate legacy deadline manager configuration";
    }

    @Override
    public String getDescription() {
        return "Replaces `new ConfigurationScopeAwareProvider(configuration)`, which the Axoniq Framework legacy module "
                + "does not port, with `configuration.getComponent(ScopeAwareProvider.class)`, and "
                + "`configuration.deadlineManager()` with `configuration.getComponent(DeadlineManager.class)`. "
                + "Leaves a `// TODO(axon4to5):` marker on `configureDeadlineManager(..)`, on `deadlineManager()` "
                + "lookups, on interceptor registration on a `DeadlineManager`, which Axon Framework 5 does not keep, "
                + "and on a `ScopeAwareProvider` the application registers itself. Idempotent.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A JavaVisitor rather than an iso visitor, because the invocation and constructor visits
        // return a different node type than they receive.
        return new JavaVisitor<>() {
            @Override
            public J visitBlock(J.Block block, ExecutionContext ctx) {
                // findings on a statement apply to that statement itself or the one it is rewritten into, both of
                // which share the statement's id
                Map<UUID, Map<String, String>> markers = new HashMap<>();
                // The scan runs on the original statements before super.visitBlock, since a
                // rewritten `deadlineManager()` call is no longer recognizable as a lookup
                // afterwards.
                for (Statement statement : block.getStatements()) {
                    Map<String, String> statementMarkers = markersFor(statement);
                    if (!statementMarkers.isEmpty()) {
                        markers.put(statement.getId(), statementMarkers);
                    }
                }
                // Nested blocks are visited here through their own visitBlock call, each with its
                // own marker map.
                J.Block visited = (J.Block) super.visitBlock(block, ctx);
                if (markers.isEmpty()) {
                    return visited;
                }
                return visited.withStatements(ListUtils.map(
                        visited.getStatements(),
                        visitedStatement -> {
                            Statement marked = visitedStatement;
                            // Statements without findings get an empty map and pass through
                            // unchanged. Markers are appended in the LinkedHashMap's discovery
                            // order, each after the comments already present.
                            for (Map.Entry<String, String> marker : markers
                                    .getOrDefault(visitedStatement.getId(), Map.of())
                                    .entrySet()) {
                                marked = mark(marked, marker.getKey(), marker.getValue());
                            }
                            return marked;
                        }
                ));
            }

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so any rewrite inside the select happens before this
                // call is replaced.
                J visited = super.visitMethodInvocation(method, ctx);
                if (visited instanceof J.MethodInvocation invocation
                        && isConfigurationDeadlineManagerLookup(invocation)) {
                    // the Axoniq Framework 5 counterpart is getComponent(DeadlineManager.class) on the configuration
                    maybeAddImport(DEADLINE_MANAGER_FQN, null, false);
                    // The placeholder receives the original select. For example,
                    // `config.deadlineManager()` becomes
                    // `config.getComponent(DeadlineManager.class)`. The predicate guarantees that
                    // the select is non-null.
                    return JavaTemplate.builder("#{any(" + CONFIGURATION_FQN + ")}.getComponent(DeadlineManager.class)")
                                       .imports(DEADLINE_MANAGER_FQN)
                                       .javaParser(JavaParser.fromJavaVersion().classpath(JavaParser.runtimeClasspath()))
                                       .build()
                                       .apply(new Cursor(getCursor().getParentOrThrow(), invocation),
                                              invocation.getCoordinates().replace(),
                                              invocation.getSelect());
                }
                return visited;
            }

            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J visited = super.visitNewClass(newClass, ctx);
                // Only constructions without an anonymous body and with exactly one argument
                // qualify. That argument becomes the receiver, so `new
                // ConfigurationScopeAwareProvider(configuration)` becomes
                // `configuration.getComponent(ScopeAwareProvider.class)`.
                if (visited instanceof J.NewClass created && created.getBody() == null &&
                        created.getArguments().size() == 1 &&
                        isConfigurationScopeAwareProvider(created)) {
                    // the legacy provider wraps the Configuration; the Axoniq Framework 5 ScopeAwareProvider
                    // is handed out by that same configuration as a component
                    maybeRemoveImport(CONFIGURATION_SCOPE_AWARE_PROVIDER_FQN);
                    maybeAddImport(SCOPE_AWARE_PROVIDER_FQN, null, false);
                    return JavaTemplate
                            .builder("#{any(" + CONFIGURATION_FQN + ")}.getComponent(ScopeAwareProvider.class)")
                            .imports(SCOPE_AWARE_PROVIDER_FQN)
                            .javaParser(JavaParser.fromJavaVersion().classpath(JavaParser.runtimeClasspath()))
                            .build()
                            .apply(new Cursor(getCursor().getParentOrThrow(), created),
                                   created.getCoordinates().replace(),
                                   created.getArguments().getFirst());
                }
                return visited;
            }
        };
    }

    /**
     * Collects the TODO markers for a single statement, without descending into nested blocks.
     */
    private static Map<String, String> markersFor(Statement statement) {
        // Keying by marker means that two findings of the same kind in one statement yield a
        // single comment.
        Map<String, String> markers = new LinkedHashMap<>();
        // The Integer parameter is unused; 0 is passed only to satisfy the visitor signature.
        new JavaIsoVisitor<Integer>() {
            // Only block bodies are skipped; expression lambdas are not blocks, so calls inside
            // them still mark the enclosing statement.
            @Override
            public J.Block visitBlock(J.Block block, Integer p) {
                // nested blocks are visited separately, so their findings land on their own statements
                return block;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Integer p) {
                // The else-if chain gives at most one marker per invocation, with the lookup
                // checked first.
                if (isConfigurationDeadlineManagerLookup(invocation)) {
                    markers.put(COMPONENT_MARKER, COMPONENT_TODO);
                } else if (isConfigureDeadlineManager(invocation)) {
                    markers.put(CONFIGURER_MARKER, CONFIGURER_TODO);
                } else if (isInterceptorRegistrationOnDeadlineManager(invocation)) {
                    markers.put(INTERCEPTOR_MARKER, INTERCEPTOR_TODO);
                } else if (isScopeAwareProviderRegistration(invocation)) {
                    markers.put(PROVIDER_MARKER, PROVIDER_TODO);
                }
                // Descending into the select and arguments means nested calls count too. For
                // example, `foo(config.deadlineManager())` marks the statement containing foo.
                return super.visitMethodInvocation(invocation, p);
            }

            /**
             * A provider registered from a Spring {@code @Bean} method.
             */
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, Integer p) {
                // A method declaration is a statement of the class-body block, so the marker lands
                // on the declaration itself; its own body is skipped by the block override.
                if (isScopeAwareProviderBean(method)) {
                    markers.put(PROVIDER_MARKER, PROVIDER_TODO);
                }
                return super.visitMethodDeclaration(method, p);
            }
        }.visit(statement, 0);
        return markers;
    }

    /**
     * Whether this is the {@code registerComponent(ScopeAwareProvider.class, ..)} call that registers a
     * hand-written provider.
     */
    private static boolean isScopeAwareProviderRegistration(J.MethodInvocation invocation) {
        // A call without arguments holds a J.Empty, which fails the FieldAccess test. For
        // `registerComponent(ScopeAwareProvider.class, c -> ..)`, the first argument is a
        // FieldAccess named "class" whose target is the type reference.
        if (!REGISTER_COMPONENT_METHOD.equals(invocation.getSimpleName())
                || !(invocation.getArguments().getFirst() instanceof J.FieldAccess classLiteral)
                || !"class".equals(classLiteral.getSimpleName())) {
            return false;
        }
        // unresolved calls count as well, resolved ones must be declared in the config package
        JavaType.Method methodType = invocation.getMethodType();
        // A resolved declaring type outside the config package, such as a user class with its own
        // registerComponent, does not match.
        boolean registryCall = methodType == null
                || methodType.getDeclaringType().getFullyQualifiedName().startsWith(CONFIG_PACKAGE_PREFIX);
        return registryCall && isScopeAwareProviderType(classLiteral.getTarget());
    }

    private static boolean isScopeAwareProviderBean(J.MethodDeclaration method) {
        boolean bean = method.getLeadingAnnotations().stream().anyMatch(annotation -> {
            String type = resolvedName(annotation.getType());
            // A resolved annotation is compared by fully qualified name, and an unresolved one by
            // the simple name "Bean".
            return type != null ? SPRING_BEAN_FQN.equals(type) : "Bean".equals(annotation.getSimpleName());
        });
        // Constructors have no return type expression and are excluded here.
        return bean && method.getReturnTypeExpression() != null
                && isScopeAwareProviderType(method.getReturnTypeExpression());
    }

    /**
     * Whether the given type reference names the {@code ScopeAwareProvider} or the legacy
     * {@code ConfigurationScopeAwareProvider}, by type when resolved and by simple name otherwise.
     */
    private static boolean isScopeAwareProviderType(J typeReference) {
        // resolvedName yields null for unresolved types, which sends the check to the name
        // comparison below.
        String type = typeReference instanceof TypedTree typed ? resolvedName(typed.getType()) : null;
        if (type != null) {
            return SCOPE_AWARE_PROVIDER_FQN.equals(type) || CONFIGURATION_SCOPE_AWARE_PROVIDER_FQN.equals(type);
        }
        // A FieldAccess covers a qualified reference, whose simple name is the last segment.
        String simpleName = typeReference instanceof J.Identifier identifier ? identifier.getSimpleName()
                : typeReference instanceof J.FieldAccess fieldAccess ? fieldAccess.getSimpleName() : null;
        return "ScopeAwareProvider".equals(simpleName) || "ConfigurationScopeAwareProvider".equals(simpleName);
    }

    /**
     * Whether this is the parameterless {@code deadlineManager()} lookup on a {@code Configuration}.
     */
    private static boolean isConfigurationDeadlineManagerLookup(J.MethodInvocation invocation) {
        // Unlike configureDeadlineManager, an unresolved `deadlineManager()` call never matches
        // here, so without type information it is neither rewritten nor marked. Declaring types
        // that are Configuration or assignable to it qualify.
        JavaType.Method methodType = invocation.getMethodType();
        return DEADLINE_MANAGER_METHOD.equals(invocation.getSimpleName()) &&
                invocation.getSelect() != null &&
                methodType != null &&
                methodType.getParameterTypes().isEmpty() &&
                TypeUtils.isAssignableTo(CONFIGURATION_FQN, methodType.getDeclaringType());
    }

    /**
     * Whether this is a {@code configureDeadlineManager(..)} registration, which the Axon Framework 5 configurer
     * has no counterpart of. Unresolved calls count as well; resolved ones must be declared in the config package.
     */
    private static boolean isConfigureDeadlineManager(J.MethodInvocation invocation) {
        if (!CONFIGURE_DEADLINE_MANAGER_METHOD.equals(invocation.getSimpleName())) {
            return false;
        }
        JavaType.Method methodType = invocation.getMethodType();
        // Without a method type, the simple name alone decides.
        return methodType == null
                || methodType.getDeclaringType().getFullyQualifiedName().startsWith(CONFIG_PACKAGE_PREFIX);
    }

    /**
     * Whether this is an interceptor registration on a receiver typed as {@code DeadlineManager}.
     */
    private static boolean isInterceptorRegistrationOnDeadlineManager(J.MethodInvocation invocation) {
        // isOfClassType compares the exact type, so a receiver declared as SimpleDeadlineManager
        // does not match.
        Expression select = invocation.getSelect();
        return INTERCEPTOR_METHODS.contains(invocation.getSimpleName()) &&
                select != null &&
                TypeUtils.isOfClassType(select.getType(), DEADLINE_MANAGER_FQN);
    }

    /**
     * Prefixes the given element with the TODO marker, unless the exact marker is already present in its
     * prefix — rewrites and reruns must not stack comments.
     */
    private static <T extends J> T mark(T element, String marker, String todo) {
        // Only comments in the element's own prefix are checked for an existing marker.
        Space prefix = element.getPrefix();
        for (Comment comment : prefix.getComments()) {
            if (comment instanceof TextComment text && text.getText().contains(marker)) {
                return element;
            }
        }
        // indent the marker like the element itself
        String leading = prefix.getComments().isEmpty()
                ? prefix.getWhitespace()
                : prefix.getComments().getLast().getSuffix();
        // Example: leading "\n    " gives the indent "    ". The new comment's suffix "\n    "
        // puts the element on the next line at the same column. Leading text without a newline
        // gives an empty indent.
        String indent = leading.contains("\n") ? leading.substring(leading.lastIndexOf('\n') + 1) : "";
        // The comment is single-line (multiline false).
        TextComment comment = new TextComment(false, todo, "\n" + indent, Markers.EMPTY);
        // The new comment is appended after any existing comments, directly above the element.
        return element.withPrefix(prefix.withComments(ListUtils.concat(prefix.getComments(), comment)));
    }

    private static boolean isConfigurationScopeAwareProvider(J.NewClass newClass) {
        // A construction without a class expression cannot be checked and does not match.
        if (newClass.getClazz() == null) {
            return false;
        }
        // A resolved type must equal the legacy class exactly; subclasses are not recognized.
        String type = resolvedName(newClass.getClazz().getType());
        if (type != null) {
            return CONFIGURATION_SCOPE_AWARE_PROVIDER_FQN.equals(type);
        }
        // without type information an unimported ConfigurationScopeAwareProvider is still recognizable by name
        return newClass.getClazz() instanceof J.Identifier identifier
                && "ConfigurationScopeAwareProvider".equals(identifier.getSimpleName());
    }

    /**
     * asFullyQualified yields null for non-class types such as primitives. Unknown types are
     * treated the same way so that callers fall back to name matching.
     */
    private static @Nullable String resolvedName(@Nullable JavaType javaType) {
        JavaType.FullyQualified type = TypeUtils.asFullyQualified(javaType);
        return type != null && !(type instanceof JavaType.Unknown)
                ? type.getFullyQualifiedName()
                : null;
    }
}
