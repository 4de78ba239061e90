/*
 * Exports the cards of one dashboard, with the dashboard's details and each card's user, into an
 * Excel file. main binds the dashboard id from the first argument into a join query, writes a
 * header row and then one row per result, and saves the workbook under the dashboard's title in
 * the working directory. The workbook, statement and connection are closed in the finally block.
 */
package org.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Main {
    public static void main(String[] args) throws SQLException, IOException {
        // db connection
        Connection connectDB = DatabaseConnection.getConnection();
        // The CASE turns positions 0 to 3 into labels, and any other position yields NULL; the
        // inner joins leave out cards whose user_id has no matching user.
        PreparedStatement statement = connectDB.prepareStatement("SELECT td.dashboard_id, td.title, td.description AS dashboard_description, " +
                "tc.card_id,tc.name AS card_name, tc.description AS card_description," +
                "CASE WHEN tc.position = 0 THEN 'Backlog'" +
                " WHEN tc.position = 1 THEN 'In Progress'" +
                " WHEN tc.position = 2 THEN 'To Test' WHEN tc.position = 3 THEN 'Done' END AS card_position, " +
                "tc.user_id,tu.username " +
                "FROM t_dashboard td " +
                "JOIN t_card tc ON td.dashboard_id = tc.dashboard_id " +
                "JOIN t_user tu ON tc.user_id = tu.user_id " +
                "WHERE tc.dashboard_id = ?;");

        ResultSet resultSet=null;
        Workbook workbook = null;

        // If args is empty or args[0] is not an integer, the exception still passes through
        // finally, so the statement and connection are closed.
        try {

            // Dashboard id from the command line, bound as a parameter
            statement.setInt(1, Integer.parseInt(args[0]));
            resultSet = statement.executeQuery();
            // Create Excel workbook and sheet
            workbook = new XSSFWorkbook();
            Sheet sheet = workbook.createSheet("Tasks");

            // Header cells 0 to 8 must keep the same order as the cells filled in the loop below.
            Row row = sheet.createRow(0);
            Cell cell = row.createCell(0);
            cell.setCellValue("Dashboard ID");

            cell = row.createCell(1);
            cell.setCellValue("Dashboard Title");

            cell = row.createCell(2);
            cell.setCellValue("Dashboard Description");

            cell = row.createCell(3);
            cell.setCellValue("Card ID");

            cell = row.createCell(4);
            cell.setCellValue("Card Title");

            cell = row.createCell(5);
            cell.setCellValue("Card Description");

            cell = row.createCell(6);
            cell.setCellValue("Card Position");

            cell = row.createCell(7);
            cell.setCellValue("User ID");

            cell = row.createCell(8);
            cell.setCellValue("Username");

            int rowNum = 1;
            String dashboardName = "";
            // Data rows start at index 1, below the header, and dashboardName keeps the title of
            // the last row read; every row comes from the same dashboard, so a title "Sprint"
            // gives Sprint.xlsx, while no rows leave it empty and the file is named ".xlsx".
            while (resultSet.next()) {
                dashboardName = resultSet.getString("title");
                row = sheet.createRow(rowNum++);
                row.createCell(0).setCellValue(resultSet.getInt("dashboard_id"));
                row.createCell(1).setCellValue(resultSet.getString("title"));
                row.createCell(2).setCellValue(resultSet.getString("dashboard_description"));
                row.createCell(3).setCellValue(resultSet.getInt("card_id"));
                row.createCell(4).setCellValue(resultSet.getString("card_name"));
                row.createCell(5).setCellValue(resultSet.getString("card_description"));
                row.createCell(6).setCellValue(resultSet.getString("card_position"));
                // For a NULL integer column, getInt returns 0, which is then written to the cell.
                row.createCell(7).setCellValue(resultSet.getInt("user_id"));
                row.createCell(8).setCellValue(resultSet.getString("username"));
            }

            // Write the workbook to a file
            Path baseDir = Paths.get("").toAbsolutePath().normalize();
            // normalize collapses ".." parts, so a title such as "../x" resolves outside baseDir
            // and the startsWith check rejects it.
            Path outputFile = baseDir.resolve(dashboardName + ".xlsx").normalize();
            if (!outputFile.startsWith(baseDir)) {
                throw new IOException("Output file is outside the working directory: " + dashboardName);
            }
            try (FileOutputStream outputStream = new FileOutputStream(outputFile.toFile())) {
                workbook.write(outputStream);
            }

            // Prints the dashboard title only, without the .xlsx extension.
            System.out.println("Data extracted and written into " + dashboardName);
        } finally {
            // workbook is still null if parsing or the query failed, so it is closed only when it
            // was created.
            if (workbook != null) {
                workbook.close();
            }
            // Closing the statement also closes its result set.
            statement.close();
            connectDB.close();
        }
    }
}
