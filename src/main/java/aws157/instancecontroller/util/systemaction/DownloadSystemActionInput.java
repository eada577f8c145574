/*
 * Options for the download action; --url gives the source and --output the destination file, and
 * both are required.
 */
package aws157.instancecontroller.util.systemaction;

public class DownloadSystemActionInput extends SystemActionInput {

  @SystemActionOption(option = "--url", required = true, description = "Source url for the file to download.")
  String downloadUrl;

  @SystemActionOption(option = "--output", required = true, description = "Destination to download the file to.")
  String output;

}
