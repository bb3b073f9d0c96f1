package org.axonframework.migration;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;

/**
 * Recognizes bean injection ({@code Autowired} / {@code Inject}) in a saga class, and extracts the assigned field from
 * an injection setter method.
 */
final class SagaInjection {

    private static final Set<String> INJECTION_ANNOTATION_FQNS = Set.of(
            "org.springframework.beans.factory.annotation.Autowired",
            "javax.inject.Inject",
            "jakarta.inject.Inject");

    private static final Set<String> INJECTION_ANNOTATION_NAMES = Set.of("Autowired", "Inject");

    private SagaInjection() {
    }

    /**
     * Whether the given leading annotations mark an injection.
     *
     * @param annotations the annotations to inspect.
     * @return {@code true} if any of them is an injection annotation.
     */
    static boolean isInjected(List<J.Annotation> annotations) {
        return annotations.stream().anyMatch(SagaInjection::isInjectionAnnotation);
    }

    /**
     * Whether the given method is an {@code @Autowired} / {@code @Inject} method that is not a constructor.
     *
     * @param method the method to inspect.
     * @return {@code true} for an injection method.
     */
    static boolean isInjectionMethod(J.MethodDeclaration method) {
        return isInjected(method.getLeadingAnnotations()) && !isConstructor(method);
    }

    /**
     * For a single-parameter injection setter, returns the name of the field it assigns (from {@code fieldName =
     * parameter} or {@code this.fieldName = parameter}); {@code null} otherwise.
     *
     * @param method the method to inspect.
     * @return the assigned field's name, or {@code null}.
     */
    static @Nullable String setterField(J.MethodDeclaration method) {
        // Static methods are never treated as setters, and a null body (abstract or interface
        // method) has nothing to read.
        if (!isInjectionMethod(method) || method.hasModifier(J.Modifier.Type.Static) || method.getBody() == null) {
            return null;
        }
        List<Statement> parameters = method.getParameters();
        List<Statement> statements = method.getBody().getStatements();
        // Only the exact shape of one parameter, one declared variable and a body of a single
        // assignment qualifies; anything extra returns null.
        if (parameters.size() != 1 || !(parameters.getFirst() instanceof J.VariableDeclarations parameter)
                || parameter.getVariables().size() != 1 || statements.size() != 1
                || !(statements.getFirst() instanceof J.Assignment assignment)) {
            return null;
        }
        String parameterName = parameter.getVariables().getFirst().getSimpleName();
        // The right-hand side must be the bare parameter name; an expression such as a call on the
        // parameter is rejected.
        if (!(assignment.getAssignment() instanceof J.Identifier value)
                || !value.getSimpleName().equals(parameterName)) {
            return null;
        }
        Expression variable = assignment.getVariable();
        // With an explicit this qualifier, the field may share the parameter's name.
        if (variable instanceof J.FieldAccess fieldAccess
                && fieldAccess.getTarget() instanceof J.Identifier target
                && target.getSimpleName().equals("this")) {
            return fieldAccess.getSimpleName();
        }
        // An unqualified name equal to the parameter would assign the parameter to itself, not a
        // field, so it is rejected.
        if (variable instanceof J.Identifier field && !field.getSimpleName().equals(parameterName)) {
            return field.getSimpleName();
        }
        return null;
    }

    private static boolean isInjectionAnnotation(J.Annotation annotation) {
        String type = SagaClasses.resolvedName(annotation.getType());
        // Unresolved types fall back to the simple name, so any unresolved annotation called
        // Autowired or Inject counts.
        return type != null
                ? INJECTION_ANNOTATION_FQNS.contains(type)
                : INJECTION_ANNOTATION_NAMES.contains(annotation.getSimpleName());
    }

    private static boolean isConstructor(J.MethodDeclaration method) {
        JavaType.Method type = method.getMethodType();
        if (type != null) {
            return type.isConstructor();
        }
        // Used only when the method type is unresolved; the empty check keeps charAt from
        // throwing.
        String name = method.getSimpleName();
        return name.equals("constructor")
                || (method.isConstructor() && !name.isEmpty() && Character.isUpperCase(name.charAt(0)));
    }
}
