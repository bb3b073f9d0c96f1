package org.axonframework.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.marker.Markers;

/**
 * Inserts line comments directly above the statement that contains a flagged call.
 */
final class StatementTodoMarker {

    /**
     * A flagged call: {@link #key} is matched against an existing comment to avoid duplicates (idempotency), {@link
     * #text} is the comment itself.
     */
    record Todo(String key, String text) {
    }

    private StatementTodoMarker() {
    }

    /**
     * Marks, in the given block, every top-level statement that contains a flagged invocation. The marker visitor does
     * not descend into nested blocks, so each statement is examined on its own.
     *
     * @param block     the block to mark statements in.
     * @param todoFor   function classifying a flagged invocation (returning a {@link Todo}), or {@code null} if it is
     *                  not flagged.
     * @return the block with the TODO comments inserted; unchanged if nothing was flagged.
     */
    static J.Block markStatements(J.Block block,
                                   Function<J.MethodInvocation, @Nullable Todo> todoFor) {
        // ListUtils.map keeps the original list when no statement changes, so an unflagged block
        // comes back unchanged.
        return block.withStatements(ListUtils.map(block.getStatements(), statement -> {
            Statement marked = statement;
            for (Todo todo : todosIn(statement, todoFor)) {
                marked = mark(marked, todo);
            }
            return marked;
        }));
    }

    private static List<Todo> todosIn(Statement statement, Function<J.MethodInvocation, @Nullable Todo> todoFor) {
        List<Todo> todos = new ArrayList<>();
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Block visitBlock(J.Block nested, Integer p) {
                // Do not descend into nested blocks; each top-level statement is handled on its own.
                return nested;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Integer p) {
                // Children are visited first, so calls nested in arguments or receivers are
                // collected before the enclosing call.
                J.MethodInvocation visited = super.visitMethodInvocation(invocation, p);
                Todo todo = todoFor.apply(visited);
                // The same key is added once per statement, even if several calls produce it.
                if (todo != null && todos.stream().noneMatch(t -> t.key().equals(todo.key()))) {
                    todos.add(todo);
                }
                return visited;
            }
        }.visit(statement, 0);
        return todos;
    }

    /**
     * Appends a line comment to the element's prefix, indented like the element, unless a text comment in the prefix
     * already contains the todo's key. The returned element is typed like the input.
     */
    static <T extends J> T mark(T element, Todo todo) {
        Space prefix = element.getPrefix();
        for (Comment comment : prefix.getComments()) {
            // This is a substring match on any existing text comment, so rerunning the marker adds
            // nothing.
            if (comment instanceof TextComment text && text.getText().contains(todo.key())) {
                return element; // already marked
            }
        }
        // The suffix puts the statement back on its own line at its indent, after a single-line
        // comment.
        TextComment comment = new TextComment(false, todo.text(), "\n" + indentOf(prefix), Markers.EMPTY);
        return element.withPrefix(prefix.withComments(ListUtils.concat(prefix.getComments(), comment)));
    }

    static String indentOf(Space prefix) {
        // This is the whitespace right before the element: either the plain prefix or the last
        // comment's suffix.
        String leading = prefix.getComments().isEmpty()
                ? prefix.getWhitespace()
                : prefix.getComments().getLast().getSuffix();
        // Only text after the last newline counts, so "\n\n    " gives four spaces; with no
        // newline the indent is "".
        return leading.contains("\n") ? leading.substring(leading.lastIndexOf('\n') + 1) : "";
    }
}
