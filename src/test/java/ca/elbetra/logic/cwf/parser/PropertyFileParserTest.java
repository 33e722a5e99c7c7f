/*
 * Checks two parsers on small Java sources held in strings: the forward-action method parser,
 * which reads its input through a temporary file and MethodParser.getFileContent, and the enum
 * parser, which fills in an EnumInfo.
 */
package ca.elbetra.logic.cwf.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ca.elbetra.logic.cwf.mc.translator.DVEStatement;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;

/** The parsers that read task property files for the translation. */
class PropertyFileParserTest {

    /**
     * Writes the source to a temporary .java file that is deleted when the JVM exits, so the test
     * gets the content exactly as getFileContent returns it for a real file.
     */
    static String content(String java) throws Exception {
        File file = File.createTempFile("Task", ".java");
        file.deleteOnExit();
        Files.writeString(file.toPath(), java);
        return MethodParser.getFileContent(file);
    }

    @Test
    void blockCommentsAreNoCode() throws Exception {
        // The braces inside the Javadoc and inside the block comment would unbalance a brace count
        // if comments were read as code. The expected list shows the comment text dropped and each
        // statement ending in a space where its semicolon was.
        String content = content("package app;\npublic class Pay {\n\t/**\n\t * Calls action() once {\n\t */\n"
                + "\tpublic void action() {\n\t\tx = y + 1; /* then\n\t\t} */\n\t\tz = x;\n\t}\n}\n");
        List<String> statements = new ArrayList<String>();
        for (DVEStatement statement : MethodParser.parseFwdActionMethod(content, "Pay.java")) {
            statements.add(statement.getStatement());
        }
        assertEquals(List.of("x = y + 1 ", "z = x "), statements);
    }

    @Test
    void enumValuesAreTheConstantsAlone() throws Exception {
        EnumInfo info = new EnumInfo("app", "Shop", "Size");
        // SMALL(1) carries constructor arguments, and the enum also declares a field and a
        // constructor. Only the two constant names are expected.
        EnumParser.parseFileForEnum("package app;\npublic class Shop {\n\tpublic enum Size { SMALL(1), LARGE(2);\n"
                + "\t\tprivate int weight;\n\t\tSize(int weight) { this.weight = weight; }\n\t}\n}\n", info, "Shop.java");
        assertEquals(List.of("SMALL", "LARGE"), info.getValues());
    }
}
