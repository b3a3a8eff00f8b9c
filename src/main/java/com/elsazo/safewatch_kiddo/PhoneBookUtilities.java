/*
 * Turns the comma-separated phone book strings held in WatchInfo into ItemPhoneBook lists, and
 * turns those lists back into per-page forms. Both list builders join the stored parts, split on
 * commas, pair each number with the name after it, and pad with blank entries to a fixed slot
 * count. getFormatedPhonebook and getStringPhoneBook each read one five-entry page of such a list.
 * The first gives formatted numbers and URL-encoded names, and the second gives a flat
 * "number,name,..." string. The page readers index straight into the list, so they rely on the
 * padding done by the builders.
 */
package com.elsazo.safewatch_kiddo;

import com.elsazo.safewatch_kiddo.items.ItemPhoneBook;
import com.elsazo.safewatch_kiddo.items.WatchInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneBookUtilities {
    /**
     * Builds the list from phonebook_1 and phonebook_2 and pads it to at least ten entries; a
     * longer list is returned whole. For example "111,Mom,222,Dad" gives two filled items followed
     * by eight blank ones.
     */
    public static ArrayList<ItemPhoneBook> getPhoneBookList(WatchInfo info) {
        ArrayList<ItemPhoneBook> temp_phoneBookList = new ArrayList<>();
        String fullPhones1 = info.getPhonebook_1();
        String fullPhones2 = info.getPhonebook_2();

        // The second part is appended only when non-empty, so an empty one adds no stray comma.
        if(!fullPhones2.equals("")){
            fullPhones1 = fullPhones1 + "," + fullPhones2;
        }
        // A string of only commas is reset to empty. split("") then yields a single empty string,
        // which becomes an unpaired number and is never added, so the result is padding only.
        if(fullPhones1.matches("[,]+")){
            fullPhones1 = "";
            Utils.logData("full list contains only commas " + fullPhones1);
        }
        Utils.logData("full list in the beginning is "+fullPhones1);
        // String.split drops trailing empty strings, so "111,Mom,," gives just two elements.
        List<String> fullPhonesList = new ArrayList<>(Arrays.asList(fullPhones1.split(",")));

        // entries alternate: number, name, number, name, ...
        ItemPhoneBook item = new ItemPhoneBook();
        // An item is added only when its name arrives at an odd index, so a trailing number with
        // no name is dropped. Pairing goes purely by position in the joined string.
        for (int i = 0; i < fullPhonesList.size(); i++) {
            if (i % 2 == 0) {
                item = new ItemPhoneBook();
                item.setNumber(fullPhonesList.get(i));
            } else {
                item.setName(fullPhonesList.get(i));
                temp_phoneBookList.add(item);
            }
        }

        // Blank items get empty strings rather than null, so later readers can trim them.
        for (int i = temp_phoneBookList.size(); i < 10; i++) {
            ItemPhoneBook itemPhoneEmpty = new ItemPhoneBook();
            itemPhoneEmpty.setName("");
            itemPhoneEmpty.setNumber("");
            temp_phoneBookList.add(itemPhoneEmpty);
        }

        Utils.logData("full list size is "+fullPhonesList.size());
        return temp_phoneBookList;
    }

    /**
     * Works like getPhoneBookList but joins up to four stored parts, each appended only when
     * non-empty. It pads to 20 slots, or to 10 when the watch API value is 3.
     */
    public static ArrayList<ItemPhoneBook> getPhoneBookListTouch(WatchInfo info) {
        ArrayList<ItemPhoneBook> temp_phoneBookList = new ArrayList<>();
        String fullPhones1 = info.getPhonebook_1();
        Utils.logData("fullPhones1: " + fullPhones1);
        String fullPhones2 = info.getPhonebook_2();
        String fullPhones3 = info.getPhonebook_3();
        String fullPhones4 = info.getPhonebook_4();

        if(!fullPhones2.equals("")){
            fullPhones1 = fullPhones1 + "," + fullPhones2;
        }
        if(!fullPhones3.equals("")){
            fullPhones1 = fullPhones1+ "," + fullPhones3;
        }
        if(!fullPhones4.equals("")){
            fullPhones1 = fullPhones1+ "," + fullPhones4;
        }
        if(fullPhones1.matches("[,]+")){
            fullPhones1 = "";
            Utils.logData("full list contains only commas " + fullPhones1);
        }
        Utils.logData("full list is finally "+fullPhones1);
        List<String> fullPhonesList = new ArrayList<>(Arrays.asList(fullPhones1.split(",")));
        ItemPhoneBook item = new ItemPhoneBook();
        for (int i = 0; i < fullPhonesList.size(); i++) {
            if (i % 2 == 0) {
                item = new ItemPhoneBook();
                item.setNumber(fullPhonesList.get(i));
            } else {
                item.setName(fullPhonesList.get(i));
                temp_phoneBookList.add(item);
            }
        }

        // 20 slots cover pages 1 to 4 of the page readers; 10 slots cover pages 1 and 2.
        int phoneBookSize = 20;
        if(info.getApi() == 3){
            phoneBookSize = 10;
        }
        for (int i = temp_phoneBookList.size(); i < phoneBookSize; i++) {
            ItemPhoneBook itemPhoneEmpty = new ItemPhoneBook();
            itemPhoneEmpty.setName("");
            itemPhoneEmpty.setNumber("");
            temp_phoneBookList.add(itemPhoneEmpty);
        }

        Utils.logData("full list size is "+fullPhonesList.size());
        return temp_phoneBookList;
    }

    /**
     * Returns exactly five entries, starting at index 0, 5, 10 or 15 for pages 1 to 4; any other
     * page value keeps start at 0. A missing index, or any failure while formatting, gives an
     * empty number, and a missing index gives an empty name. Names are URL-encoded as UTF-8, so
     * "Mom Dad" becomes "Mom+Dad". If encoding throws, the unencoded name is kept.
     */
    public static ItemPhoneBook[] getFormatedPhonebook(ArrayList<ItemPhoneBook> fullPhoneBookList, int selectedPage) {
        ItemPhoneBook[] phonebookPage;
        String number = "";
        String name;
        int start = 0;

        phonebookPage = new ItemPhoneBook[5];

        switch (selectedPage) {
            case 1:
                start = 0;
                break;
            case 2:
                start = 5;
                break;
            case 3:
                start = 10;
                break;
            case 4:
                start = 15;
                break;
        }

        try {
            // The broad catch also covers a null number, since trim is called on it.
            number = Utils.getFormattedPhoneNumber(fullPhoneBookList.get(start).getNumber().trim());
        } catch (Exception e) {
            number = "";
        }
        phonebookPage[0] = new ItemPhoneBook();
        phonebookPage[0].setNumber(number);
        try {
            name = fullPhoneBookList.get(start).getName();
            Utils.logData("name1 before encoding :" + name);
            try {
                name = URLEncoder.encode(name, "UTF-8");
                Utils.logData("name1 after encoding :" + name);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            name = "";
        }
        phonebookPage[0].setName(name);


        try {
            number = Utils.getFormattedPhoneNumber(fullPhoneBookList.get(start + 1).getNumber().trim());
        } catch (Exception e) {
            number = "";
        }
        phonebookPage[1] = new ItemPhoneBook();
        phonebookPage[1].setNumber(number);
        try {
            name = fullPhoneBookList.get(start + 1).getName();
            try {
                name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            name = "";
        }
        phonebookPage[1].setName(name);


        try {
            number = Utils.getFormattedPhoneNumber(fullPhoneBookList.get(start + 2).getNumber().trim());
        } catch (Exception e) {
            number = "";
        }
        phonebookPage[2] = new ItemPhoneBook();
        phonebookPage[2].setNumber(number);
        try {
            name = fullPhoneBookList.get(start + 2).getName();
            try {
                name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            name = "";
        }
        phonebookPage[2].setName(name);


        try {
            number = Utils.getFormattedPhoneNumber(fullPhoneBookList.get(start + 3).getNumber().trim());
        } catch (Exception e) {
            number = "";
        }
        phonebookPage[3] = new ItemPhoneBook();
        phonebookPage[3].setNumber(number);
        try {
            name = fullPhoneBookList.get(start + 3).getName();
            try {
                name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            name = "";
        }
        phonebookPage[3].setName(name);


        try {
            number = Utils.getFormattedPhoneNumber(fullPhoneBookList.get(start + 4).getNumber().trim());
        } catch (Exception e) {
            number = "";
        }
        phonebookPage[4] = new ItemPhoneBook();
        phonebookPage[4].setNumber(number);
        try {
            name = fullPhoneBookList.get(start + 4).getName();
            try {
                name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            name = "";
        }
        phonebookPage[4].setName(name);

        return phonebookPage;
    }

    /**
     * Serialises page n as entries (n-1)*5 to n*5-1 into comma-joined "number,name" pairs, ten
     * fields in all; page 2, for example, reads indices 5 to 9. A null number becomes an empty
     * field, and names are appended as stored. The list must hold at least page*5 entries, or get
     * throws IndexOutOfBoundsException.
     */
    public static String getStringPhoneBook(int page, ArrayList<ItemPhoneBook> fullPhoneBookList) {

        StringBuilder phoneBookString = new StringBuilder();

        int start = (page - 1) * 5;

        for (int i = start; i < page * 5; i++) {
            String number = "";

            // The first entry starts a fresh builder with no leading comma; each later entry adds
            // one before itself.
            if (i == start) {
                Utils.logData("full list 1 1: " + phoneBookString);
                phoneBookString = new StringBuilder("" + (fullPhoneBookList.get(i).getNumber() == null ? number : fullPhoneBookList.get(i).getNumber().trim()));
                phoneBookString.append(",").append(fullPhoneBookList.get(i).getName());
            } else {
                Utils.logData("full list 1 2: " + phoneBookString);
                phoneBookString.append(",").append((fullPhoneBookList.get(i).getNumber() == null ? number : fullPhoneBookList.get(i).getNumber().trim())).append(",").append(fullPhoneBookList.get(i).getName());
            }
            Utils.logData("full list 1: " + phoneBookString);
        }

        return phoneBookString.toString();
    }
}
