package org.axonframework.migration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;

/**
 * Entity-member relations: which entity class declares an {@code @AggregateMember} field holding which other entity
 * class, and how to climb from an entity class to its root.
 */
final class MemberEntities {

    private static final String AGGREGATE_MEMBER_FQN =
            "org.axonframework.modelling.command.AggregateMember";

    /**
     * Member entity class to the entity class declaring it in an {@code @AggregateMember} field.
     */
    private final Map<String, String> owners = new HashMap<>();

    /**
     * Records each {@code @AggregateMember} field of the given entity class, unwrapping a container such as a
     * {@code List<E>} to its last type parameter.
     *
     * @param classDeclaration A type declaration.
     */
    void collect(J.ClassDeclaration classDeclaration) {
        JavaType.FullyQualified owner = classDeclaration.getType();
        // Without type attribution nothing is recorded for this class.
        if (owner == null) {
            return;
        }
        for (Statement statement : classDeclaration.getBody().getStatements()) {
            if (!(statement instanceof J.VariableDeclarations field)) {
                continue;
            }
            boolean memberField = field.getLeadingAnnotations().stream()
                    .anyMatch(annotation -> SagaClasses.isAnnotation(
                            annotation, AGGREGATE_MEMBER_FQN, "AggregateMember"));
            if (!memberField) {
                continue;
            }
            JavaType type = field.getType();
            if (type instanceof JavaType.Parameterized parameterized
                    && !parameterized.getTypeParameters().isEmpty()) {
                // The last type parameter is taken, so a Map<K, E> field records E, as a List<E>
                // does.
                type = parameterized.getTypeParameters().getLast();
            }
            String name = SagaClasses.resolvedName(type);
            if (name != null) {
                // A member class held by several owners keeps only the owner collected last.
                owners.put(name, owner.getFullyQualifiedName());
            }
        }
    }

    /**
     * The entity class directly owning the given entity class through an {@code @AggregateMember} field.
     *
     * @param className The fully qualified name of the entity class.
     * @return The owner's fully qualified name, or {@code null} when no owner is recorded.
     */
    @Nullable
    String ownerOf(String className) {
        return owners.get(className);
    }

    /**
     * Climbs from the given entity class through its owners to the root, stopping on a cycle.
     *
     * @param className The fully qualified name of an entity class.
     * @return The root it belongs to, the class given when it is already the root.
     */
    String rootOf(String className) {
        String root = className;
        Set<String> visited = new HashSet<>();
        // A failing visited.add ends a cycle. With A owned by B and B owned by A, climbing from A
        // stops back at A.
        while (visited.add(root) && owners.containsKey(root)) {
            root = owners.get(root);
        }
        return root;
    }
}
