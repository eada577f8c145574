package aws157.instancecontroller.common.model;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.util.HibernateConnector;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists an {@link aws157.instancecontroller.InstanceControllerProtos.InstanceGroupConfiguration}
 * protobuf object in a database.
 */
@Entity
public class InstanceGroupConfigurationEntity {
  private static Logger log = LoggerFactory.getLogger(InstanceGroupConfigurationEntity.class);
  @Id
  @Column(updatable = false, nullable = false, length = 255)
  String instanceGroupId;

  /**
   * A serialized configuration may be at most 102400 bytes, which is far larger than an attempt
   * record.
   */
  @Column(nullable = false, length = 102400)
  byte[] encodedInstanceGroup;

  /**
   * No-args constructor used by hibernate to reconstruct the class instance.
   */
  public InstanceGroupConfigurationEntity() {
  }

  /**
   * Instantiate the instance group configuration object.
   * @param config the instance group configuration to be persisted
   */
  public InstanceGroupConfigurationEntity(InstanceControllerProtos.InstanceGroupConfiguration config) {
    instanceGroupId = config.getInstanceGroupId();
    encodedInstanceGroup = config.toByteArray();
  }

  /**
   * Returns the instance group configuration object.
   */
  public InstanceControllerProtos.InstanceGroupConfiguration getInstanceGroupConfiguration() {
    try {
      // The stored bytes are parsed again on every call, including from toString and equals. Each
      // call returns a new message.
      return InstanceControllerProtos.InstanceGroupConfiguration.newBuilder().mergeFrom(encodedInstanceGroup).build();
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException("Unable to decode encodedInstanceGroup", e);
    }
  }

  /**
   * Sets the state of the instance group configuration object.
   * @param config the object to be persisted
   */
  public void setInstanceGroupConfiguration(InstanceControllerProtos.InstanceGroupConfiguration config) {
    // Only the bytes are replaced; instanceGroupId is left as it was.
    encodedInstanceGroup = config.toByteArray();
    log.info("encodedInstanceGroup length {}", encodedInstanceGroup.length);
  }

  /**
   * Compare the stored configuration with the given one,
   * return true if they represent identical configurations
   * @param other instance group configuration to compare with
   * @return true if they represent identical configurations
   */
  public boolean equals(InstanceControllerProtos.InstanceGroupConfiguration other){
    InstanceControllerProtos.InstanceGroupConfiguration me = getInstanceGroupConfiguration();
    // Different hash codes already prove the messages differ, so the full comparison runs only
    // when the hashes match.
    if(me.hashCode() == other.hashCode())
      if (me.equals(other))
          return true;

    return false;
  }

  @Override
  public String toString(){
    InstanceControllerProtos.InstanceGroupConfiguration c = getInstanceGroupConfiguration();
    StringBuilder sb = new StringBuilder();

    sb.append("instanceGroupId:"+instanceGroupId);
    sb.append(" name:"+c.getInstanceGroupName());
    sb.append(" type:"+c.getInstanceType());
    sb.append(" role:"+c.getInstanceGroupRole());
    sb.append(" count:"+c.getInstanceCount());
    sb.append(" market:"+c.getMarketType());
    sb.append(" bidprice:"+c.getBidPrice());
    for(InstanceControllerProtos.HadoopConfigEntry e : c.getSiteConfigList()){
      // Keys are right-aligned in 42 columns. Values of 40 or more characters are cut to their
      // first 40 plus "..." (a 50-character value shows 40 characters and the ellipsis).
      sb.append(String.format("\n%6s %42s : %s", e.getFileTag(), e.getKey(),
                (e.getValue().length() < 40)?e.getValue():e.getValue().substring(0, 40)+"..."));
    }

    return sb.toString();
  }

  /**
   * Returns all instance configurations from the database, converted back to their protobuf representation.
   * @param hibernateConnector the connector used to submit the fetch operation to the database
   * @return all persisted instance group configurations
   */
  public static List<InstanceControllerProtos.InstanceGroupConfiguration> fetchAll(HibernateConnector hibernateConnector) {
    // Results are collected into a list from outside the work unit. The method returns an empty
    // list, never null, when no rows exist.
    final List<InstanceControllerProtos.InstanceGroupConfiguration> output = Lists.newArrayList();
    hibernateConnector.performTransaction(new HibernateConnector.WorkUnit() {
      @Override
      public void run(Session session) {
        List<InstanceGroupConfigurationEntity> configList = session.createCriteria(InstanceGroupConfigurationEntity.class).list();
        for (InstanceGroupConfigurationEntity config : configList) {
          // Each row is parsed inside the transaction. A row that fails to parse throws out of the
          // work unit, and no partial list is returned.
          output.add(config.getInstanceGroupConfiguration());
        }
      }
    });

    return output;
  }
}
