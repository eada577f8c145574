/*
 * Stores a signed policy protobuf as a JPA entity. The entity is keyed by the numeric value of the
 * policy's type, and the whole serialized message goes into a byte column capped at 4096. toString
 * parses those bytes back into a SignedPolicy to build a trace string, so value must hold a
 * serialized SignedPolicy for it to print.
 */
package aws157.instancecontroller.common.model;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class S3Policy {
	
	@Id
	private int type;
	
	@Column(updatable=true, nullable=false, length=4096)
	byte[] value = null;
	
	@SuppressWarnings("unused")
	private S3Policy() {}
	
	public S3Policy(InstanceControllerProtos.SignedPolicy signedPolicy) {
		this.type = signedPolicy.getType().getNumber();
		this.value = signedPolicy.toByteArray();
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof S3Policy)) {
			return false;
		}
		
		S3Policy other = (S3Policy) obj;
		if (this.type != other.type) {
			return false;
		}
		return Arrays.equals(this.value, other.value);
	}

	@Override
	public int hashCode() {
		// Hashes on type alone, which stays consistent with equals because equal objects always
		// share a type.
		return this.type;
	}
	
	public static String getType(InstanceControllerProtos.SignedPolicy signedPolicy) {
		return signedPolicy.getType().name();
	}
	
	@Override
	public String toString() {
		try {
			InstanceControllerProtos.SignedPolicy sp = InstanceControllerProtos.SignedPolicy.newBuilder().mergeFrom(getValue()).build();
			return S3Policies.getTraceStr(sp);
		} catch (InvalidProtocolBufferException e) {
			return e.getMessage();
		}
	}
}
