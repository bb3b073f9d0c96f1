package org.axonframework.migration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.marker.Markers;

/**
 * Helpers that add or replace parameters on handler method declarations, parsing each new parameter as Java or
 * Kotlin, and keep the method type in step.
 */
final class MethodParameters {

    static final String DEADLINE_MESSAGE_FQN = "org.axonframework.deadline.DeadlineMessage";

    private static final String DEADLINE_HANDLER_FQN =
            "org.axonframework.deadline.annotation.DeadlineHandler";

    private static final String DEADLINE_MESSAGE_NAME = "deadlineMessage";

    private MethodParameters() {
    }

    /**
     * Adds a parameter of the given type to the handler, declaring a {@link #DEADLINE_MESSAGE_FQN deadline message}
     * first when it is a parameterless Deadline Handler.
     *
     * @param method        The handler's declaration.
     * @param kotlin        Whether the handler compiles as Kotlin.
     * @param type          The fully qualified name of the parameter's type.
     * @param parameterName The parameter's name.
     * @return The handler with the parameter added.
     */
    static J.MethodDeclaration appendToHandler(J.MethodDeclaration method, boolean kotlin,
                                               String type, String parameterName) {
        return appendToHandler(method, kotlin, declare(kotlin, type, parameterName));
    }

    /**
     * Adds the given parameter to the handler, declaring a {@link #DEADLINE_MESSAGE_FQN deadline message} with a free
     * name first when it is a parameterless Deadline Handler.
     *
     * @param method    The handler's declaration.
     * @param kotlin    Whether the handler compiles as Kotlin.
     * @param parameter The declared parameter.
     * @return The handler with the missing parameters added.
     */
    static J.MethodDeclaration appendToHandler(J.MethodDeclaration method, boolean kotlin,
                                               J.VariableDeclarations parameter) {
        if (!needsMessageParameter(method)) {
            return append(method, parameter);
        }
        Set<String> taken = new HashSet<>(declaredNames(method));
        // The new parameter's name is reserved too. With deadlineMessage taken, the loop below
        // picks deadlineMessage1, then deadlineMessage2.
        taken.add(parameter.getVariables().get(0).getSimpleName());
        String name = DEADLINE_MESSAGE_NAME;
        for (int suffix = 1; taken.contains(name); suffix++) {
            name = DEADLINE_MESSAGE_NAME + suffix;
        }
        // The deadline message goes in first, so it comes before the new parameter.
        return append(append(method, kotlin, DEADLINE_MESSAGE_FQN, name), parameter);
    }

    /**
     * Whether the handler is a parameterless Deadline Handler, which must name its {@code DeadlineMessage} before
     * gaining a second parameter.
     *
     * @param method The handler's declaration.
     * @return Whether the deadline message must be named first.
     */
    static boolean needsMessageParameter(J.MethodDeclaration method) {
        List<Statement> parameters = method.getParameters();
        // An empty parameter list parses as a single J.Empty. The annotation matches by fully
        // qualified or simple name.
        return parameters.size() == 1 && parameters.get(0) instanceof J.Empty
                && method.getLeadingAnnotations().stream()
                .anyMatch(annotation -> SagaClasses.isAnnotation(
                        annotation, DEADLINE_HANDLER_FQN, "DeadlineHandler"));
    }

    /**
     * The names of the variables the handler declares, used to pick a free name for a synthesized parameter.
     *
     * @param method The handler's declaration.
     * @return The names of all declared variables.
     */
    static Set<String> declaredNames(J.MethodDeclaration method) {
        Set<String> names = new HashSet<>();
        // Collects every variable in the method, including locals and lambda parameters in the
        // body. A synthesized name then shadows none of them.
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(
                    J.VariableDeclarations.NamedVariable variable, Integer unused) {
                names.add(variable.getSimpleName());
                return super.visitVariable(variable, unused);
            }
        }.visit(method, 0);
        return names;
    }

    /**
     * Adds a parameter of the given type to a method declaration.
     *
     * @param method        The method declaration to extend.
     * @param kotlin        Whether the handler compiles as Kotlin.
     * @param type          The fully qualified name of the parameter's type.
     * @param parameterName The parameter's name.
     * @return The extended method declaration.
     */
    static J.MethodDeclaration append(J.MethodDeclaration method, boolean kotlin,
                                      String type, String parameterName) {
        return append(method, declare(kotlin, type, parameterName));
    }

    /**
     * Adds the given parameter to a method declaration.
     *
     * @param method    The method declaration to extend.
     * @param parameter The parameter to add.
     * @return The extended method declaration.
     */
    static J.MethodDeclaration append(J.MethodDeclaration method, J.VariableDeclarations parameter) {
        // An empty parameter list holds a single J.Empty, which the new parameter replaces.
        List<JRightPadded<Statement>> existing = method.getPadding().getParameters().getPadding().getElements();
        List<JRightPadded<Statement>> parameters = new ArrayList<>();
        // The J.Empty is replaced and the new parameter gets no prefix, giving "(Type name)".
        if (existing.size() == 1 && existing.get(0).getElement() instanceof J.Empty) {
            parameters.add(JRightPadded.build(parameter.withPrefix(Space.EMPTY)));
        } else {
            JRightPadded<Statement> last = existing.get(existing.size() - 1);
            parameters.addAll(existing.subList(0, existing.size() - 1));
            // The old last parameter loses its trailing space and markers. They move to the new
            // last element, so the space before the closing parenthesis stays after the final
            // parameter.
            parameters.add(last.withAfter(Space.EMPTY).withMarkers(Markers.EMPTY));
            // On one-per-line lists the new parameter copies the last one's newline and
            // indentation; otherwise it follows the comma after a single space.
            Space prefix = onePerLine(existing) ? last.getElement().getPrefix() : Space.SINGLE_SPACE;
            parameters.add(new JRightPadded<>(parameter.withPrefix(prefix), last.getAfter(), last.getMarkers()));
        }
        JContainer<Statement> container = method.getPadding().getParameters().getPadding().withElements(parameters);
        return withParameterType(method.getPadding().withParameters(container), parameter);
    }

    /**
     * Replaces the first parameter with the given name by a Java parameter of the given type and name, keeping its
     * position and prefix, and updates the method type when its parameters line up.
     *
     * @param method        The method declaration.
     * @param name          The name of the parameter to replace.
     * @param type          The fully qualified name of the new parameter's type.
     * @param parameterName The new parameter's name.
     * @return The changed method declaration, or the given one when no parameter has that name.
     */
    static J.MethodDeclaration replace(J.MethodDeclaration method, String name, String type,
                                       String parameterName) {
        List<JRightPadded<Statement>> existing = method.getPadding().getParameters().getPadding().getElements();
        List<JRightPadded<Statement>> parameters = new ArrayList<>();
        int replaced = -1;
        J.VariableDeclarations parameter = null;
        for (JRightPadded<Statement> padded : existing) {
            // Only the first match is replaced, and declarations holding several variables are
            // skipped.
            if (replaced < 0 && padded.getElement() instanceof J.VariableDeclarations variables
                    && variables.getVariables().size() == 1
                    && name.equals(variables.getVariables().get(0).getSimpleName())) {
                replaced = parameters.size();
                // Always parsed as Java, even for a Kotlin handler. It keeps the replaced
                // parameter's prefix.
                parameter = javaParameter(type, parameterName).withPrefix(variables.getPrefix());
                parameters.add(padded.withElement(parameter));
            } else {
                parameters.add(padded);
            }
        }
        if (parameter == null) {
            return method;
        }
        JContainer<Statement> container = method.getPadding().getParameters().getPadding().withElements(parameters);
        J.MethodDeclaration changed = method.getPadding().withParameters(container);
        JavaType.Method methodType = changed.getMethodType();
        // The method type is updated only when its parameter count matches the declaration.
        // Otherwise the index could point at another parameter, so the changed declaration keeps
        // its old type.
        if (methodType == null || parameter.getType() == null
                || methodType.getParameterTypes().size() != parameters.size()) {
            return changed;
        }
        List<String> names = new ArrayList<>(methodType.getParameterNames());
        names.set(replaced, parameterName);
        List<JavaType> types = new ArrayList<>(methodType.getParameterTypes());
        types.set(replaced, parameter.getType());
        JavaType.Method updated = methodType.withParameterNames(names).withParameterTypes(types);
        return changed.withMethodType(updated).withName(changed.getName().withType(updated));
    }

    private static boolean onePerLine(List<JRightPadded<Statement>> parameters) {
        // From the second parameter on, unless there is only one.
        return parameters.stream().skip(parameters.size() > 1 ? 1 : 0)
                .allMatch(parameter -> parameter.getElement().getPrefix().getWhitespace().contains("\n"));
    }

    private static J.MethodDeclaration withParameterType(J.MethodDeclaration method,
                                                         J.VariableDeclarations parameter) {
        // Adds the new parameter's name and type to the method type.
        JavaType.Method methodType = method.getMethodType();
        JavaType parameterType = parameter.getType();
        // Without attribution, the declaration still gains the parameter but the method type stays
        // as it was.
        if (methodType == null || parameterType == null) {
            return method;
        }
        List<String> names = new ArrayList<>(methodType.getParameterNames());
        names.add(parameter.getVariables().get(0).getSimpleName());
        List<JavaType> types = new ArrayList<>(methodType.getParameterTypes());
        types.add(parameterType);
        JavaType.Method updated = methodType.withParameterNames(names).withParameterTypes(types);
        // The name's type is set too, so name and declaration carry the same method type.
        return method.withMethodType(updated).withName(method.getName().withType(updated));
    }

    static J.VariableDeclarations declare(boolean kotlin, String type, String parameterName) {
        return kotlin ? kotlinParameter(type, parameterName) : javaParameter(type, parameterName);
    }

    private static J.VariableDeclarations javaParameter(String type, String parameterName) {
        // The import lets the parser attribute the simple name from the runtime classpath. _T and
        // _f only frame the parameter.
        String snippet = "import " + type + ";\n\nclass _T {\n    void _f(" + simpleName(type) + " "
                + parameterName + ") {\n    }\n}\n";
        // A new parser is built on every call.
        return JavaParser.fromJavaVersion().classpath(JavaParser.runtimeClasspath()).build()
                .parse(snippet)
                .filter(J.CompilationUnit.class::isInstance)
                .map(J.CompilationUnit.class::cast)
                .flatMap(compilationUnit -> compilationUnit.getClasses().stream())
                .flatMap(classDeclaration -> classDeclaration.getBody().getStatements().stream())
                .filter(J.MethodDeclaration.class::isInstance)
                .map(statement -> ((J.MethodDeclaration) statement).getParameters().get(0))
                .filter(J.VariableDeclarations.class::isInstance)
                .map(J.VariableDeclarations.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Unable to declare a parameter: " + snippet));
    }

    private static J.VariableDeclarations kotlinParameter(String type, String parameterName) {
        // Kotlin declares "name: Type", inside a top-level function of a throwaway package.
        String snippet = "package _temp\n\nimport " + type + "\n\nfun _f(" + parameterName + ": "
                + simpleName(type) + ") {}\n";
        return KotlinParser.builder().build().parse(snippet)
                .filter(K.CompilationUnit.class::isInstance)
                .map(K.CompilationUnit.class::cast)
                .flatMap(compilationUnit -> compilationUnit.getStatements().stream())
                .filter(J.MethodDeclaration.class::isInstance)
                .map(statement -> ((J.MethodDeclaration) statement).getParameters().get(0))
                .filter(J.VariableDeclarations.class::isInstance)
                .map(J.VariableDeclarations.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Unable to declare a parameter: " + snippet));
    }

    private static String simpleName(String fullyQualifiedName) {
        // The text after the last dot: org.axonframework.deadline.DeadlineMessage gives
        // DeadlineMessage. A name without a dot is returned whole, since lastIndexOf gives -1.
        return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
    }
}
