package org.axonframework.migration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.function.Consumer;

import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.SourceSpec;

/**
 * The parsers of the recipe tests, with the Axon Framework 4 stand-in and the served jars the inputs use, and a
 * check of the markers a recipe leaves by their first sentence, which holds each marker's key.
 */
final class RecipeTestSupport {

    private static final String[] CLASSPATH =
            {"axon-stubs", "spring-beans", "spring-context", "javax.inject", "jakarta.inject-api", "reactor-core",
             "reactive-streams", "jspecify"};

    private RecipeTestSupport() {
    }

    static RecipeSpec configure(RecipeSpec spec) {
        return spec.parser(JavaParser.fromJavaVersion().classpath(CLASSPATH))
                .parser(KotlinParser.builder().classpath(CLASSPATH));
    }

    /**
     * Expects the recipe's output to equal the given text once each marker comment is cut after its first sentence.
     */
    static <T extends SourceFile> Consumer<SourceSpec<T>> marked(String expected) {
        return spec -> spec.after(actual -> {
            assertThat(actual.replaceAll("(// TODO\\(axon4to5\\):[^\\n]*?\\.) [^\\n]*", "$1"))
                    .isEqualTo(expected.stripTrailing());
            return actual;
        });
    }
}
