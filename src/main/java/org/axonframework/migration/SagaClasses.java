package org.axonframework.migration;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * The classes found so far to declare a saga, together with the supertypes of those classes, so that subclasses and
 * supertypes of a saga are recognized as sagas too.
 */
final class SagaClasses {

    private static final String SAGA_STEREOTYPE_FQN = "org.axonframework.spring.stereotype.Saga";
    private static final String SAGA_EVENT_HANDLER_FQN = "org.axonframework.modelling.saga.SagaEventHandler";

    /**
     * These hold fully qualified names of classes found to declare a saga, and of their
     * superclasses below Object.
     */
    private final Set<String> sagas = new HashSet<>();
    private final Set<String> sagaSupertypes = new HashSet<>();

    /** Records the class and its supertypes when the class declares a saga. */
    void collect(J.ClassDeclaration classDeclaration) {
        JavaType.FullyQualified type = classDeclaration.getType();
        // A class without a resolved type is never recorded.
        if (type == null || !declaresSaga(classDeclaration)) {
            return;
        }
        sagas.add(type.getFullyQualifiedName());
        JavaType.FullyQualified supertype = type.getSupertype();
        // Follows superclasses only, not interfaces, up to but excluding Object. The walk stops at
        // an unresolved type.
        while (isBelowObject(supertype)) {
            sagaSupertypes.add(supertype.getFullyQualifiedName());
            supertype = supertype.getSupertype();
        }
    }

    /**
     * Only classes collected before this call are known, so the answer can change as more classes
     * are collected.
     */
    boolean isSaga(J.ClassDeclaration classDeclaration) {
        if (declaresSaga(classDeclaration)) {
            return true;
        }
        JavaType.FullyQualified type = classDeclaration.getType();
        // A superclass of a collected saga counts as a saga.
        if (type != null && sagaSupertypes.contains(type.getFullyQualifiedName())) {
            return true;
        }
        // Walks from the class itself up its superclasses; any collected saga on the way makes
        // this class a saga.
        while (isBelowObject(type)) {
            if (sagas.contains(type.getFullyQualifiedName())) {
                return true;
            }
            type = type.getSupertype();
        }
        return false;
    }

    private static boolean isBelowObject(JavaType.@Nullable FullyQualified type) {
        return type != null
                && !(type instanceof JavaType.Unknown)
                && !"java.lang.Object".equals(type.getFullyQualifiedName());
    }

    /** Whether the class itself carries the saga stereotype or a saga event handler. */
    static boolean declaresSaga(J.ClassDeclaration classDeclaration) {
        // Only annotations on the class and on methods declared directly in its body count; nested
        // classes are not searched.
        if (classDeclaration.getLeadingAnnotations().stream()
                .anyMatch(annotation -> isAnnotation(annotation, SAGA_STEREOTYPE_FQN, "Saga"))) {
            return true;
        }
        return classDeclaration.getBody().getStatements().stream()
                .filter(J.MethodDeclaration.class::isInstance).map(J.MethodDeclaration.class::cast)
                .flatMap(method -> method.getLeadingAnnotations().stream())
                .anyMatch(annotation -> isAnnotation(annotation, SAGA_EVENT_HANDLER_FQN, "SagaEventHandler"));
    }

    /**
     * Matches the annotation to the given class, by resolved type when available and by simple name only otherwise.
     */
    static boolean isAnnotation(J.Annotation annotation, String fullyQualifiedName, String simpleName) {
        String resolved = resolvedName(annotation.getType());
        // Without a resolved type, any annotation with the simple name matches, whatever its
        // package.
        return resolved != null ? fullyQualifiedName.equals(resolved) : simpleName.equals(annotation.getSimpleName());
    }

    static @Nullable String resolvedName(@Nullable JavaType javaType) {
        JavaType.FullyQualified type = TypeUtils.asFullyQualified(javaType);
        // Unknown types count as unresolved, so callers fall back to simple names.
        return type == null || type instanceof JavaType.Unknown ? null : type.getFullyQualifiedName();
    }
}
