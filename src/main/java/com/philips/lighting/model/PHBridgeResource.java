package com.philips.lighting.model;

public class PHBridgeResource {

	private String identifier;
	private String name;

	public PHBridgeResource(String identifier, String name) {
		this.identifier = identifier;
		this.name = name;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Exact class match, so instances of different subclasses are never equal even with the
		// same fields.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		PHBridgeResource other = (PHBridgeResource) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (name.equals(other.name) == false) {
			return false;
		}
		if (identifier == null) {
			if (other.identifier != null) {
				return false;
			}
		} else if (identifier.equals(other.identifier) == false) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields that equals compares, keeping equal objects at equal hash
		// codes.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());

		return result;
	}

	public void setIdentifier(String string) {
		this.identifier=string;		
	}

	public void setName(String string) {
		this.name=string;
	}

}
