package aws157.instancecontroller.util.systemaction;

import aws157.instancecontroller.util.Options;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for marking the option fields of a SystemActionInput subclass.
 * A field annotated with this will be matched against the matching option parsed
 * from the arguments passed to the SystemAction.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemActionOption {

  /**
   * Name registered with Options and matched against the action's arguments.
   */
  String option();

  String description() default "";

  boolean required() default false;

  /**
   * Decides how the field is registered and filled. The default is an option with one argument.
   */
  Class<? extends Options.Option> type() default Options.OptionWithArg.class;
}
