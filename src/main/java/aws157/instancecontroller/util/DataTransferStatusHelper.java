/*
 * Accumulates byte-transfer totals from Hadoop job counters into a DataTransferStatus protobuf
 * builder. The map-based merge reads the "File Systems" and "Map-Reduce Framework" counter groups,
 * adds the S3 and S3N variants into single read and write figures, builds a status, and then adds
 * it field by field onto a running builder. newBuilder supplies the all-zero starting accumulator.
 */
package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos.DataTransferStatus;

import java.util.Map;

public class DataTransferStatusHelper {

    //counters can be null
    public static long sum(Map<String, Long> counters, String... counterKeys) {
        long result = 0;
        // A missing group yields 0, and a key absent from a present group adds nothing, so sums
        // never fail on partial counters.
        if (counters != null) {
            for (String key : counterKeys) {
                Long value = counters.get(key);
                if (value != null) {
                    result += value;
                }
            }
        }
        return result;
    }

    /**
     * The outer counters map must be non-null; only the inner groups may be missing.
     */
    public static void merge(DataTransferStatus.Builder dtsBuilder, Map<String, Map<String, Long>> counters) {
        DataTransferStatus.Builder dts = DataTransferStatus.newBuilder();
        Map<String, Long> fsGroup = counters.get("File Systems");
        Map<String, Long> mrGroup = counters.get("Map-Reduce Framework");
        // For example, 100 "S3 bytes read" plus 50 "S3N bytes read" gives an S3 read total of 150.
        dts.setS3ReadBytes(sum(fsGroup, "S3 bytes read", "S3N bytes read"));
        dts.setS3WriteBytes(sum(fsGroup, "S3 bytes written", "S3N bytes written"));
        dts.setMapOutputBytes(sum(mrGroup, "Map output bytes"));
        dts.setMapInputBytes(sum(mrGroup, "Map input bytes"));
        dts.setHdfsReadBytes(sum(fsGroup, "HDFS bytes read"));
        dts.setHdfsWriteBytes(sum(fsGroup, "HDFS bytes written"));
        merge(dtsBuilder, dts.build());
    }

    /**
     * Adds rather than replaces each field, so repeated calls over several jobs accumulate running
     * totals in dtsBuilder.
     */
    public static void merge(DataTransferStatus.Builder dtsBuilder, DataTransferStatus dts) {
        dtsBuilder.setS3ReadBytes(dtsBuilder.getS3ReadBytes() + dts.getS3ReadBytes());
        dtsBuilder.setS3WriteBytes(dtsBuilder.getS3WriteBytes() + dts.getS3WriteBytes());
        dtsBuilder.setMapOutputBytes(dtsBuilder.getMapOutputBytes() + dts.getMapOutputBytes());
        dtsBuilder.setMapInputBytes(dtsBuilder.getMapInputBytes() + dts.getMapInputBytes());
        dtsBuilder.setHdfsReadBytes(dtsBuilder.getHdfsReadBytes() + dts.getHdfsReadBytes());
        dtsBuilder.setHdfsWriteBytes(dtsBuilder.getHdfsWriteBytes() + dts.getHdfsWriteBytes());
    }

    public static DataTransferStatus.Builder newBuilder() {
        // Starting accumulator with all six counted fields explicitly set to zero, ready for merge
        // to add onto.
        return DataTransferStatus.newBuilder()
                .setS3ReadBytes(0)
                .setS3WriteBytes(0)
                .setMapOutputBytes(0)
                .setMapInputBytes(0)
                .setHdfsReadBytes(0)
                .setHdfsWriteBytes(0);
    }
}
