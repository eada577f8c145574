/*
 * Small command-line parser. Callers register named options through the factory methods, then call
 * parseArguments, after which each returned Option tells whether it appeared and which values
 * followed it. The subclasses differ only in how many values they accept: none for SimpleOption,
 * at least one for OptionWithArg, and any number for OptionWithArgList and plain Option. defined
 * stays true after a parse, so parsing the same flag again on one instance throws a duplicate
 * error.
 */
package aws157.instancecontroller.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple CLI argument handling utility class.
 */
public class Options {
  static final Logger logger = LoggerFactory.getLogger( Options.class );

  public static class Option {
    public final String arg;
    final public String desc;

    public final ArrayList<String> values;
    public String value;
    public boolean defined;

    /**
     * Normalises the name to a '--' form: ' -v ' becomes '--v' and 'sns_topics' becomes
     * '--sns_topics'. A name starting with '---', one that is empty after stripping, or one that
     * contains a space is rejected.
     */
    public Option( String arg, String desc ) {
      arg= arg.trim();
      if( arg.startsWith( "---" ) ) {
        throw new RuntimeException( "Invalid arg name " + arg );
      } else if( arg.startsWith( "--" ) ) {
        arg= arg.substring( 2 );
      } else if( arg.startsWith( "-" ) ) {
        arg= arg.substring( 1 );
      }
      if( arg.length() == 0 || arg.contains( " " ) )
        throw new RuntimeException( "Invalid arg name " + arg );
      arg="--" + arg;
      this.arg= arg;
      this.desc= desc;
      values= new ArrayList<String>();
      defined= false;
    }

    /**
     * Consumes the tokens after index up to the next one starting with '-', appends them to values
     * and returns how many were taken so parseArguments can skip them. For example,
     * ['--x','a','b','--y'] at 0 returns 2. value becomes the first collected value, or null if
     * none was collected.
     */
    public int matches( String[] args, int index ) {
      final String arg= args[index];
      if( !arg.equals( this.arg ) )
        throw new RuntimeException( "expected argument for " + this.arg +
            " but no argument was given" );

      int argCount= 0;
      int i= index + 1;
      while( i < args.length && !args[i].startsWith( "-" ) ) {
        values.add( args[i] );
        argCount++;
        i++;
      }

      defined= true;
      value = values.size() > 0 ? values.get(0) : null;
      return argCount;
    }

    String helpLine() {
      return arg + "   -   " + desc;
    }

    public String getValue(String defaultValue) {
      if (value != null) {
          return value;
      }
      return defaultValue;
    }

    public boolean defined() {
      return defined;
    }
  }

  public static class SimpleOption extends Option {
    SimpleOption( String arg, String desc ) {
      super( arg, desc );
    }

    @Override
    public int matches( String[] args, int index ) {
      int out= super.matches( args, index );
      if( values.size() != 0 )
        throw new RuntimeException( "Unexpected argument for " + arg );
      return out;
    }
  }

  public static class OptionWithArg extends Option {
    public OptionWithArg( String arg, String desc ) {
      super( arg, desc );
    }

    @Override
    public int matches( String[] args, int index ) {
      int out= super.matches( args, index );
      if( values.size() == 0 )
        throw new RuntimeException( "expected argument missing for " + arg );
      return out;
    }
  }

  public static class OptionWithArgList extends Option {
    public OptionWithArgList( String arg, String desc ) {
      super( arg, desc );
    }
  }

  /**
   * Registration order is search order in parseArguments, and the first option whose name matches
   * exactly handles the token.
   */
  List<Option> options= Lists.newArrayList();

  public Option add( String arg, String description ) {
    Option option= new Option( arg, description );
    options.add( option );
    return option;
  }

  public OptionWithArg withArg( String arg, String description ) {
    OptionWithArg option= new OptionWithArg( arg, description );
    options.add( option );
    return option;
  }

  public OptionWithArgList withArgs( String arg, String description ) {
    OptionWithArgList option= new OptionWithArgList( arg, description );
    options.add( option );
    return option;
  }

  public SimpleOption noArg( String arg, String description ) {
    SimpleOption option= new SimpleOption( arg, description );
    options.add( option );
    return option;
  }

  public Option add( Option option ) {
    options.add( option );
    return option;
  }

  public String helpText() {
    StringBuffer result= new StringBuffer();
    result.append( "Options:\n" );
    for( Option option : options ) {
      result.append( "     " );
      result.append( option.helpLine() );
      result.append( "\n" );
    }
    result.append( "\n" );
    return result.toString();
  }

  /**
   * Every token must be either an option name starting with '--' or a value consumed by the option
   * before it. After matches returns n, i moves ahead by n and then by the loop's own increment,
   * landing on the next option token; a value such as '-5' ends the value list and is then
   * rejected as unexpected.
   */
  public void parseArguments( String[] args ) {
    for( int i= 0; i < args.length; i++ ) {
      if( !args[i].startsWith( "--" ) )
        throw new RuntimeException( "Unexpected " + args[i] );
      boolean defined= false;
      for( Option option : options ) {
        if( args[i].equals( option.arg ) ) {
          if( option.defined )
            throw new RuntimeException( "Duplicate arg " + args[i] );
          i += option.matches( args, i );
          defined= true;
          break;
        }
      }
      if( !defined )
        throw new RuntimeException( "Unexpected " + args[i] );
    }
  }

}
