package aws157.instancecontroller.distribution.traditional.app.hadoop;

/**
 * Component Action state.
 * 
 * 
 * 
 */
public enum ComponentActionState {
  /**
   * Never run the action.
   * */
  NOT_STARTED,
  /**
   * One attempt has been made to perform this action.
   * */
  PERFORMING,
  /**
   * The action has already been performed.
   * */
  FINISHED
}
