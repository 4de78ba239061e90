/*
 * Tests the spreadsheet export against the real database named in db.properties. Each test seeds
 * two users, two dashboards and their cards, runs Main.main with a dashboard id and reads the
 * result back with POI. Both possible output files are deleted after every test.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainTest {
    /**
     * The expected output name is the seeded dashboard title plus .xlsx, in the working directory.
     */
    private static final Path WORKBOOK = Path.of("MainTest board.xlsx");
    /**
     * This is where dashboard 902's title would land if its leading ../ were followed.
     */
    private static final Path ESCAPED = Path.of("../MainTest escape.xlsx");
    private static final DataFormatter FORMATTER = new DataFormatter();

    /**
     * Binds the values to placeholders 1 to n in order and runs a data-changing statement. Each
     * call opens and closes its own connection.
     */
    private static void run(String sql, Object... values) throws SQLException {
        try (Connection connection = DatabaseConnection.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    @BeforeEach
    void seed() throws SQLException {
        // Cards are deleted before dashboards and users, so no card is left pointing at a deleted
        // row, and every run starts from the same state.
        run("DELETE FROM t_card WHERE dashboard_id IN (?, ?)", 901, 902);
        run("DELETE FROM t_dashboard WHERE dashboard_id IN (?, ?)", 901, 902);
        run("DELETE FROM t_user WHERE user_id IN (?, ?)", 901, 902);
        run("INSERT INTO t_user VALUES (?, ?), (?, ?)", 901, "ann", 902, "bob");
        run("INSERT INTO t_dashboard VALUES (?, ?, ?), (?, ?, ?)",
                901, "MainTest board", "Plan", 902, "../MainTest escape", "Out");
        // Each tuple is card id, dashboard id, user id, title, description and position. Card 905
        // has position 7, outside 0 to 3, and card 906 belongs to dashboard 902.
        Object[][] cards = {{901, 901, 901, "A", "a", 0}, {902, 901, 902, "B", "b", 1},
                {903, 901, 901, "C", "c", 2}, {904, 901, 902, "D", "d", 3},
                {905, 901, 901, "E", "e", 7}, {906, 902, 901, "F", "f", 0}};
        for (Object[] card : cards) {
            run("INSERT INTO t_card VALUES (?, ?, ?, ?, ?, ?)", card);
        }
    }

    @AfterEach
    void deleteFiles() throws Exception {
        Files.deleteIfExists(WORKBOOK);
        Files.deleteIfExists(ESCAPED);
    }

    private static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        // Reads the nine header columns. A missing cell formats as an empty string.
        for (int i = 0; i < 9; i++) {
            values.add(FORMATTER.formatCellValue(row.getCell(i)));
        }
        return values;
    }

    @Test
    void writesEachCardWithItsPositionName() throws Exception {
        Main.main(new String[] {"901"});
        try (InputStream input = Files.newInputStream(WORKBOOK); XSSFWorkbook workbook = new XSSFWorkbook(input)) {
            Sheet sheet = workbook.getSheet("Tasks");
            assertEquals(List.of("Dashboard ID", "Dashboard Title", "Dashboard Description", "Card ID", "Card Title",
                    "Card Description", "Card Position", "User ID", "Username"), cells(sheet.getRow(0)));
            // The last row index is zero-based, so 5 means the header plus five cards, with card
            // 906 left out.
            assertEquals(5, sheet.getLastRowNum());
            // The rows are compared as a set because the export's row order is not asserted.
            Set<List<String>> rows = new HashSet<>();
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                rows.add(cells(sheet.getRow(i)));
            }
            assertEquals(Set.of(
                    List.of("901", "MainTest board", "Plan", "901", "A", "a", "Backlog", "901", "ann"),
                    List.of("901", "MainTest board", "Plan", "902", "B", "b", "In Progress", "902", "bob"),
                    List.of("901", "MainTest board", "Plan", "903", "C", "c", "To Test", "901", "ann"),
                    List.of("901", "MainTest board", "Plan", "904", "D", "d", "Done", "902", "bob"),
                    List.of("901", "MainTest board", "Plan", "905", "E", "e", "", "901", "ann")), rows);
        }
    }

    @Test
    void titleOutsideWorkingDirectoryWritesNoFile() throws Exception {
        // Dashboard 902's title starts with ../, so the export must fail with IOException and
        // leave no file in the parent directory.
        assertThrows(IOException.class, () -> Main.main(new String[] {"902"}));
        assertFalse(Files.exists(ESCAPED));
    }
}
