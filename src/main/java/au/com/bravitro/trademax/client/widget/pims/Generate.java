/*
 * Generates JavaFX table boilerplate as source text and prints it to standard output, using
 * reflection over proxy classes. For each class it prints a TableView field, one TableColumn field
 * per property, a configure method that wires cell value factories, a display method and matching
 * FXML. Each section scans the declared methods whose names end in "Property", strips that suffix
 * to get a property name, and derives column names and headings from it with camelCase and
 * heading. Column order follows getDeclaredMethods, which the JDK does not guarantee, so the
 * printed sections can list columns in different orders.
 */
package au.com.bravitro.trademax.client.widget.pims;

import au.com.bravitro.trademax.client.domain.pims.PimsScanCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanOrderProxy;

import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public class Generate {

  /**
   * Passes a null column prefix, so each column is named after its property plus "Column", for
   * example lastPriceColumn.
   */
  public static void main(String[] args) {
    Generate g = new Generate();

    g.generateTable(PimsScanCnoteProxy.class, "table", null);
    g.generateTable(PimsScanHoldingProxy.class, "table", null);
    g.generateTable(PimsScanOrderProxy.class, "table", null);
  }

  /**
   * Prints the sections in the order a controller and its FXML would use them, with blank lines
   * between them so each can be copied separately.
   */
  public void generateTable(Class<?> type, String tableName, String columnPrefix) {
    printTableField(type, tableName);
    System.out.println();
    printColumnFields(type, columnPrefix);
    System.out.println();
    printConfigureColumns(type, tableName, columnPrefix);
    System.out.println();
    printDisplayItems(type, tableName);
    System.out.println();
    printFxml(type, tableName, columnPrefix);
  }

  private void printFxml(Class<?> type, String tableName, String columnPrefix) {
    final StringBuilder sb = new StringBuilder();

    sb.append("<TableView fx:id=\"").append(tableName).append("\" prefHeight=\"-1.0\" prefWidth=\"-1.0\">\n");
    sb.append("  <columns>\n");
    for (Method method : type.getDeclaredMethods()) {
      String methodName = method.getName();
      if (methodName.endsWith("Property")) {
        // Strips the "Property" suffix, for example "lastPriceProperty" becomes "lastPrice".
        String propertyName = methodName.substring(0, methodName.length() - "Property".length());
        String heading = heading(propertyName);
        String columnName = camelCase(columnPrefix, propertyName, "column");
        sb.append("    <TableColumn minWidth=\"50.0\" text=\"")
          .append(heading).append("\" fx:id=\"").append(columnName).append("\"/>\n");
      }
    }
    sb.append("  </columns>\n");
    sb.append("</TableView>\n");

    System.out.println(sb.toString());
  }

  /**
   * Turns a camel-case property name into a column heading by capitalising the first character and
   * inserting a space before each capital that follows a lowercase letter, for example "lastPrice"
   * becomes "Last Price". The name must be non-empty, or charAt(0) throws.
   */
  private static String heading(String propertyName) {
    StringBuilder sb = new StringBuilder();
    sb.append(Character.toUpperCase(propertyName.charAt(0)));
    int length=propertyName.length();
    for (int i=1; i<length; i++) {
      char c = propertyName.charAt(i);
      // At i == 1 the preceding character is treated as uppercase, so no space is added after the
      // first letter; "xValue" becomes "XValue", not "X Value".
      char precedingChar = (i-1>0) ? propertyName.charAt(i-1) : 'A';
      if (Character.isUpperCase(c)) {
        if (Character.isLowerCase(precedingChar)) {
          sb.append(' ');
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private void printDisplayItems(Class<?> type, String tableName) {
    // Expects a simple name that starts with "Pims" and ends with "Proxy": PimsScanCnoteProxy
    // gives ScanCnote, then displayScanCnote, printed as displayScanCnotes.
    String listName = type.getSimpleName().substring("Pims".length());
    listName = listName.substring(0, listName.length() - "Proxy".length());
    String methodName = camelCase("display", listName, null); 
    
    final StringBuilder sb = new StringBuilder();
    sb.append("private void ").append(methodName).append("s(List<").append(type.getSimpleName()).append("> items) {\n");
    sb.append("    ").append(tableName).append(".getItems().clear();\n");
    sb.append("    if (items != null) {\n");
    sb.append("        ").append(tableName).append(".getItems().addAll(items);\n");
    sb.append("    }\n");
    sb.append("}\n");
    System.out.println(sb.toString());
  }

  private void printConfigureColumns(Class<?> type, String tableName, String columnPrefix) {
    final StringBuilder sb = new StringBuilder();

    // For tableName "table" this gives configureTable.
    sb.append("private void ").append(camelCase("configure", tableName, null)).append("() {\n");
    // Prints the method header on its own, then reuses the builder for each column's statements.
    System.out.println(sb.toString());

    for (Method method : type.getDeclaredMethods()) {
      String methodName = method.getName();
      if (methodName.endsWith("Property")) {
        String propertyName = methodName.substring(0, methodName.length() - "Property".length());
        String typeSimpleName = type.getSimpleName();
        Class<?> propertyType = getPropertyType(method);
        // Clears the builder so each column's output is printed separately.
        sb.setLength(0);
        sb.append(camelCase(columnPrefix, propertyName, "column"))
          .append(".setCellValueFactory(new ObservableValueFactory<").append(typeSimpleName)
          .append(", ").append(propertyType.getSimpleName()).append(">() {\n");
        sb.append("    @Override\n");
        sb.append("    protected ObservableValue<").append(propertyType.getSimpleName())
          .append("> getObservableValue(").append(typeSimpleName).append(" value) {\n");
        sb.append("      return value.").append(methodName).append("();\n");
        sb.append("    }\n");
        sb.append("});\n");
        // BigDecimal columns also get a BigDecimalCellFactory; other types keep the default cell
        // rendering.
        if (BigDecimal.class==propertyType) {
          sb.append(camelCase(columnPrefix, propertyName, "column"))
            .append(".setCellFactory(new BigDecimalCellFactory<").append(typeSimpleName)
            .append(", BigDecimal>());\n");
        }
        System.out.println(sb.toString());
      }
    }
    System.out.println("}");
  }

  private void printColumnFields(Class<?> type, String columnPrefix) {
    final StringBuilder sb = new StringBuilder();
    for (Method method : type.getDeclaredMethods()) {
      String methodName = method.getName();
      if (methodName.endsWith("Property")) {
        String propertyName = methodName.substring(0, methodName.length() - "Property".length());
        sb.setLength(0);
        sb.append("@FXML\n");
        sb.append("private TableColumn<").append(type.getSimpleName())
          .append(", ").append(getPropertyType(method).getSimpleName()).append("> ")
          .append(camelCase(columnPrefix, propertyName, "column")).append(";\n");
        System.out.println(sb.toString());
      }
    }
  }

  private void printTableField(Class<?> type, String tableName) {
    final StringBuilder sb = new StringBuilder();
    sb.append("@FXML\n");
    sb.append("private TableView<").append(type.getSimpleName()).append("> ").append(tableName).append(";\n");
    System.out.println(sb.toString());
  }

  /**
   * Returns the value type used in the generated generics. String and Boolean properties map
   * directly; any other return type must be parameterized, as in ObjectProperty<BigDecimal>, which
   * gives BigDecimal. A return type with no type argument makes the cast throw ClassCastException.
   */
  private static Class<?> getPropertyType(Method method) {
    if (ReadOnlyStringProperty.class.isAssignableFrom(method.getReturnType())) {
      return String.class;
    }
    if (ReadOnlyBooleanProperty.class.isAssignableFrom(method.getReturnType())) {
      return Boolean.class;
    }

    ParameterizedType parameterizedType = (ParameterizedType) method.getGenericReturnType();
    return (Class<?>) parameterizedType.getActualTypeArguments()[0];
  }

  /**
   * Joins prefix, s and suffix in camel case, skipping a null or empty prefix or suffix; s must be
   * non-empty. For example, (null, "lastPrice", "column") gives "lastPriceColumn", and
   * ("configure", "table", null) gives "configureTable".
   */
  private static String camelCase(String prefix, String s, String suffix) {
    StringBuilder sb = new StringBuilder();
    if (!Strings.isNullOrEmpty(prefix)) {
      sb.append(Character.toLowerCase(prefix.charAt(0)));
      sb.append(prefix.substring(1));
    }
    // The first letter of s is capitalised only when a prefix has been written, so that with no
    // prefix the result starts in lowercase.
    sb.append(sb.length()>0 ? Character.toUpperCase(s.charAt(0)) : Character.toLowerCase(s.charAt(0)));
    sb.append(s.substring(1));
    if (!Strings.isNullOrEmpty(suffix)) {
      sb.append(Character.toUpperCase(suffix.charAt(0)));
      sb.append(suffix.substring(1));
    }
    return sb.toString();
  }
}
