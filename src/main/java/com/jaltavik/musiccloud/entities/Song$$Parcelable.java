/*
 * Converts a Song to and from an Android Parcel, using Parceler's IdentityCollection so each
 * instance is written once and referred to afterwards by an integer handle. writeToParcel and
 * CREATOR each start a fresh registry and hand off to the static write and read methods. Those two
 * methods walk the Song's properties in one fixed order, so any change to one sequence must be
 * made to the other. Nullable Longs go out as a marker int followed by the value, booleans as 0 or
 * 1, and enums as their name strings or null.
 */
package com.jaltavik.musiccloud.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import unnamed.PlaylistSource;

public class Song$$Parcelable
    implements ParcelWrapper<Song>, Parcelable
{
    /**
     * The wrapped instance, returned as it is by getParcel.
     */
    private Song song;

    public Song$$Parcelable(Song song) {
        this.song = song;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new registry for each top-level write means handles count from the start for every
        // parcel.
        write(song, parcel, flags, new IdentityCollection());
    }
    
    public static void write(Song object, Parcel  parcel, int flags, IdentityCollection registry) {
        // -1 means this instance has not been written yet. Otherwise only its handle is written,
        // and read() resolves that handle to the instance it already built.
        int identityHandle = registry.getKey(object);
        if (identityHandle != -1) {
            parcel.writeInt(identityHandle);
            return;
        }
        // Registering the instance before its fields are written lets a nested reference back to
        // it be written as this handle alone.
        int identity = registry.put(object);
        parcel.writeInt(identity);
        
        // Calling the getters can do more than read a field. getPath, reached further down, stores
        // the stream URL into path inside a Realm transaction for the "SoundCloudSong" type, and
        // the string it returns is what gets written.
        parcel.writeString(object.getSongName());
        // Primitive default
        parcel.writeString(object.getStreamUrl());
        // Primitive default
        parcel.writeString(object.getPlaylistId());
        // Primitive class:Long boxed:Y nullable:Y
        if(object.getPlayListLId() == null) {
            // read() treats any negative marker as null and then reads no long, which keeps the
            // following fields aligned.
            parcel.writeInt(-1);
        } else {
            
            parcel.writeInt(1);
            parcel.writeLong(object.getPlayListLId().longValue());
        }
        // Primitive class:Long boxed:Y nullable:Y
        if(object.getSoundCloudId() == null) {
            parcel.writeInt(-1);
        } else {
            
            // getSoundCloudId returns -1 in place of null, so this branch always runs and a
            // missing id is read back as -1L rather than null.
            parcel.writeInt(1);
            parcel.writeLong(object.getSoundCloudId().longValue());
        }
        // Primitive default
        parcel.writeString(object.getResourceUniqueId());
        // Primitive default
        parcel.writeString(object.getUserSoundCloudLink());
        // Primitive class:Long boxed:Y nullable:Y
        if(object.getAlbumId() == null) {
            parcel.writeInt(-1);
        } else {
            
            // getAlbumId also returns -1 in place of null, so a missing album id is read back as
            // -1L.
            parcel.writeInt(1);
            parcel.writeLong(object.getAlbumId().longValue());
        }
        // Primitive default
        parcel.writeInt(object.isHistory() ? 1 : 0);
        // Enum
        parcel.writeString(object.getType() == null ? null : object.getType().name());
        // Primitive default
        parcel.writeString(object.getUploaderUrl());
        // Primitive default
        parcel.writeString(object.getTitle());
        // Primitive default
        parcel.writeString(object.getSongUrl());
        // Primitive default
        parcel.writeString(object.getCoverUrl());
        // Primitive default
        parcel.writeString(object.getUid());
        // Primitive default
        parcel.writeString(object.getPath());
        // Primitive class:Long boxed:Y nullable:Y
        if(object.getDurationInSong() == null) {
            parcel.writeInt(-1);
        } else {
            
            parcel.writeInt(1);
            parcel.writeLong(object.getDurationInSong().longValue());
        }
        // Primitive default
        parcel.writeString(object.getLastModification());
        // Primitive default
        parcel.writeString(object.getSoundCloudSong());
        // Primitive default
        parcel.writeString(object.getArtistName());
        // Primitive class:Long boxed:Y nullable:Y
        if(object.getId() == null) {
            parcel.writeInt(-1);
        } else {
            
            // For id there is no substitution: a null id writes marker -1 and no value.
            parcel.writeInt(1);
            parcel.writeLong(object.getId().longValue());
        }
        // Primitive default
        parcel.writeInt(object.getPosition());
        // Primitive default
        parcel.writeInt(object.isFavorite() ? 1 : 0);
        // Enum
        parcel.writeString(object.getStatus() == null ? null : object.getStatus().name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public Song getParcel() {
        return song;
    }
    
    public static Song read(Parcel parcel, IdentityCollection registry) {
        // The first int is the identity handle written by write(), either a new one or a
        // back-reference.
        int identity = parcel.readInt();
        if (registry.containsKey(identity)) {
            // A reserved handle that has no instance yet belongs to an object still being built
            // higher up this read, so the read cannot go on.
            if (registry.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (Song) registry.get(identity);
            }
        }
        // A slot is reserved before construction so that any self-reference met during
        // construction can be detected.
        int reservation = registry.reserve();
        Song  instance;
        
        instance = new Song();

        // Storing the empty instance before its fields are read lets nested back-references
        // resolve to it.
        registry.put(reservation, instance);
        // Primitive default
        instance.setSongName(parcel.readString());
        // Primitive default
        instance.setStreamUrl(parcel.readString());
        // Primitive default
        instance.setPlaylistId(parcel.readString());
        // Primitive class:Long boxed:Y nullable:Y
        if(parcel.readInt() < 0) {
            // A negative marker means null, and no long follows in the parcel.
            instance.setPlayListLId(null);
        } else {
            
            instance.setPlayListLId(parcel.readLong());
            
        }
        // Primitive class:Long boxed:Y nullable:Y
        if(parcel.readInt() < 0) {
            instance.setSoundCloudId(null);
        } else {
            
            instance.setSoundCloudId(parcel.readLong());
            
        }
        // Primitive default
        instance.setResourceUniqueId(parcel.readString());
        // Primitive default
        instance.setUserSoundCloudLink(parcel.readString());
        // Primitive class:Long boxed:Y nullable:Y
        if(parcel.readInt() < 0) {
            instance.setAlbumId(null);
        } else {
            
            instance.setAlbumId(parcel.readLong());
            
        }
        // Primitive default
        instance.setHistory(parcel.readInt() == 1 ? true : false);
        // Enum
        String aType;
        aType =  parcel.readString();
        // The name written by write() is turned back into the enum. A name that is not a MediaType
        // constant makes Enum.valueOf throw IllegalArgumentException.
        instance.setType(aType == null ? null : Enum.valueOf(PlaylistSource.MediaType.class, aType));
        
        // Primitive default
        instance.setUploaderUrl(parcel.readString());
        // Primitive default
        instance.setTitle(parcel.readString());
        // Primitive default
        instance.setSongUrl(parcel.readString());
        // Primitive default
        instance.setCoverUrl(parcel.readString());
        // Primitive default
        instance.setUid(parcel.readString());
        // Primitive default
        instance.setPath(parcel.readString());
        // Primitive class:Long boxed:Y nullable:Y
        if(parcel.readInt() < 0) {
            instance.setDurationInSong(null);
        } else {
            
            instance.setDurationInSong(parcel.readLong());
            
        }
        // Primitive default
        instance.setLastModification(parcel.readString());
        // Primitive default
        instance.setSoundCloudSong(parcel.readString());
        // Primitive default
        instance.setArtistName(parcel.readString());
        // Primitive class:Long boxed:Y nullable:Y
        if(parcel.readInt() < 0) {
            instance.setId(null);
        } else {
            
            instance.setId(parcel.readLong());
            
        }
        // Primitive default
        instance.setPosition(parcel.readInt());
        // Primitive default
        instance.setFavorite(parcel.readInt() == 1 ? true : false);
        // Enum
        String aStatus;
        aStatus =  parcel.readString();
        // A null string leaves status null, because setStatus keeps null as it is.
        instance.setStatus(aStatus == null ? null : Enum.valueOf(PlaylistSource.SyncStatus.class, aStatus));
        
        // The instance is also stored under the handle read from the parcel, so later
        // back-references to that handle return this same object.
        registry.put(identity, instance);
        return instance;
    }
    
    public static final Creator<Song$$Parcelable> CREATOR
            = new Creator<Song$$Parcelable>() {

        @Override
        public Song$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh registry for each parcel read matches the fresh one used in writeToParcel.
            return new Song$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public Song$$Parcelable[] newArray(int size) {
            // Required by Parcelable.Creator. The array comes back with every slot null.
            return new Song$$Parcelable[size];
        }

    };
}
