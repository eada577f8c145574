package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.util.Options;
import aws157.instancecontroller.util.Options.Option;
import aws157.instancecontroller.util.Options.OptionWithArg;
import aws157.instancecontroller.util.Options.OptionWithArgList;
import aws157.instancecontroller.util.Options.SimpleOption;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Input to a system action.
 */
public abstract class SystemActionInput {

  /**
   * Factory method to build the SystemActionInput with the given type.
   *
   * @param clazz of the input type to be instantiated and parsed.
   * @param args passed into the SystemAction
   * @return A concrete SystemActionInput instance.
   */
  public static <T extends SystemActionInput> T build(Class<T> clazz, String[] args)
      throws SystemActionException {
    // The subclass needs an accessible no-arg constructor. Otherwise the failure becomes a
    // RuntimeException that does not carry the original cause.
    try {
      T input = clazz.newInstance();
      input.parse(args);
      return input;
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException("Failed to instantiate SystemActionInput of type "
          + clazz.getSimpleName());
    }
  }

  /**
   * Parse the arguments passed from the instance controller to system action, by matching the parsed
   * options of type option.
   *
   * @param args to the process passed in SystemAction.execute.
   */
  void parse(String[] args) throws SystemActionException {
    // Argument errors surface as IllegalArgumentException, not SystemActionException, including a
    // missing required option.
    Options options = new Options();

    // Find out which fields are annotated as options. their corresponding options need to be added
    // to the options object. Later, an options instance of the fields would hold the values parsed.
    // We need to map a field to its option to be able to retrieve the value.
    Map<Field, Option> fieldOptionMap = populateSystemActionOptions(options);

    // Let Options library parse the args
    try {
      options.parseArguments(args);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Failed to parse the arguments.");
    }

    // Set the values of the parsed options to their corresponding fields.
    try {
      setSystemActionInputFields(fieldOptionMap);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get the annotated fields of this SystemActionInput subclass, and add those as options
   * to the given options object. Then, map the option instances to their corresponding fields,
   * to be used later to extract values.
   *
   * @param options object to which options should be added
   * @return A map of the fields to their corresponding options.
   */
  private Map<Field, Option> populateSystemActionOptions(Options options) {
    Map<Field, Option> fieldOptionMap = Maps.newHashMap();

    // getDeclaredFields covers only the concrete subclass, so annotated fields of a superclass are
    // ignored. The fields must also be reachable from this package, since field.set is called
    // without setAccessible.
    for (Field field : this.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(SystemActionOption.class)) {
        SystemActionOption systemActionOption = field.getAnnotation(SystemActionOption.class);
        // Create and add different option types.
        Option option;
        // Matching is on the exact class given in type(). Any other Option class is registered
        // through options.add.
        if (systemActionOption.type().equals(SimpleOption.class)) {
          option = options.noArg(systemActionOption.option(), systemActionOption.description());
        } else if (systemActionOption.type().equals(OptionWithArg.class)) {
          option = options.withArg(systemActionOption.option(), systemActionOption.description());
        } else if (systemActionOption.type().equals(OptionWithArgList.class)) {
          option = options.withArgs(systemActionOption.option(), systemActionOption.description());
        } else {
          option = options.add(systemActionOption.option(), systemActionOption.description());
        }

        fieldOptionMap.put(field, option);
      }
    }

    return fieldOptionMap;
  }

  /**
   * Set the values of the SystemActionInput fields to the values of the corresponding options.
   *
   * @param fieldOptionMap the map from field to its corresponding options.
   */
  private void setSystemActionInputFields(Map<Field, Option> fieldOptionMap)
      throws IllegalAccessException, SystemActionException {
    // HashMap order means that when several required options are missing, which one is reported is
    // not fixed.
    for (Field field : fieldOptionMap.keySet()) {
      SystemActionOption systemActionOption = field.getAnnotation(SystemActionOption.class);
      Option option = fieldOptionMap.get(field);

      // Simple option's values are already boolean. No need to change their types.
      if (systemActionOption.type().equals(SimpleOption.class)) {
        // The field must accept a boolean. A mismatched field type makes field.set throw
        // IllegalArgumentException.
        field.set(this, option.defined);
      } else if (systemActionOption.type().equals(OptionWithArg.class)) {
        field.set(this, option.value);
      } else if (systemActionOption.type().equals(OptionWithArgList.class)) {
        // The field must be assignable from the type of option.values.
        field.set(this, option.values);
      } else {
        field.set(this, option.value);
      }

      // Fields are assigned before this check, so fields handled earlier keep their values when a
      // later required option is missing.
      if (systemActionOption.required() && !option.defined) {
        String errorMsg = String.format("The option %s for the system action is required, but not defined.", option.arg);
        throw new IllegalArgumentException(errorMsg);
      }
    }
  }
}
