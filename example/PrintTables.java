/*
 * Reads the R file named by the first argument and prints, for each table, a line with its name
 * and row count. Under it comes one indented line per column, holding the column's name, its type
 * and every value in row order.
 */
import java.nio.file.Path;

import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataTable;

/**
 * Prints every table of an R file (.RData, .rda or .rds) with its columns and values.
 */
public class PrintTables {

    public static void main(String[] args) throws Exception {
        for (RDataTable table : JRData.read(Path.of(args[0])).getTables()) {
            System.out.println("table " + table.getName() + " (" + table.getRowCount() + " rows)");
            for (RDataColumn column : table.getColumns()) {
                StringBuilder line = new StringBuilder("  " + column.getName() + " " + column.getType() + ":");
                for (int i = 0; i < column.getRowCount(); i++) {
                    // Factor columns print their level text through getFactorValue, and all other
                    // columns print the stored value from getValue.
                    line.append(' ').append(column.isFactor() ? column.getFactorValue(i) : column.getValue(i));
                }
                System.out.println(line);
            }
        }
    }
}
